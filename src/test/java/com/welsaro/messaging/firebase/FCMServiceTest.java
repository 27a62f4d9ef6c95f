package com.welsaro.messaging.firebase;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.messaging.RemoteMessage;
import com.welsaro.base.messaging.MessagingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FCMServiceTest {

    @Test
    public void dataMessageReachesTheMessagingListener() {
        Application app = RuntimeEnvironment.getApplication();
        final Map<String, String> received = new HashMap<>();
        MessagingManager.getInstance().init(app, 1, (Context context, Map<String, String> data) -> received.putAll(data));

        // The service the manifest registers for Firebase's messaging event.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveService(event, 0);
        assertEquals(FCMService.class.getName(), info.serviceInfo.name);

        FCMService service = Robolectric.buildService(FCMService.class, event).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("action", "lock").build());

        assertEquals("lock", received.get("action"));
    }
}
