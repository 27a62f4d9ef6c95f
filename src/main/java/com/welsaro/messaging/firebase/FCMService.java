/*
 * Receives Firebase Cloud Messaging messages and hands each message's key-value data map to the
 * shared MessagingManager for dispatch. A null message is dropped, and token refreshes are
 * ignored.
 */
package com.welsaro.messaging.firebase;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.welsaro.base.messaging.MessagingManager;

import java.util.Map;

/**
 * Process Firebase message.
 */
public class FCMService extends FirebaseMessagingService {
    private static final String TAG = FCMService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage == null) {
            return;
        }
        final Map<String, String> data = remoteMessage.getData();
        MessagingManager.getInstance().dispatchMessage(data);
    }

    // Intentionally left empty.
    @Override
    public void onNewToken(String value) {}
}
