/*
 * Receives the non-empty data maps that MessagingManager dispatches, together with its stored
 * Context.
 */
package com.welsaro.base.messaging;

import android.content.Context;

import java.util.Map;

public interface MessagingListener {

    void onMessageReceived(Context context, Map<String, String> data);

}
