/*
 * Implements the messaging proxy on top of Firebase. init starts the default Firebase app from the
 * application context. subscribe joins the Firebase topic named by key and swallows any exception,
 * so a failed subscription goes unreported.
 */
package com.welsaro.messaging.firebase;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.welsaro.base.messaging.MessagingProxy;

public class FirebaseInitializer implements MessagingProxy {

    @Override
    public void init(final Context context) {
        FirebaseApp.initializeApp(context.getApplicationContext());
    }

    @Override
    public void subscribe(final Context context, String key) {
        try {
            FirebaseMessaging.getInstance().subscribeToTopic(key);
        } catch (Exception e) {
            // subscribe error
        }
    }
}
