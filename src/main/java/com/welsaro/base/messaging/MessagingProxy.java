/*
 * Push backend contract: MessagingManager calls init, then subscribe for each registered token.
 */
package com.welsaro.base.messaging;

import android.content.Context;

public interface MessagingProxy {
    void init(Context context);

    void subscribe(Context context, String token);
}
