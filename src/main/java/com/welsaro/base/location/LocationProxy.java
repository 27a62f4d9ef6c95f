/*
 * Location backend contract: LocationManager2 creates it reflectively, initialises it, and
 * forwards listener, availability and release calls.
 */
package com.welsaro.base.location;

import android.content.Context;

public interface LocationProxy {
    void init(Context context);

    void addListener(LocationListener listener);

    void removeListener(LocationListener listener);

    void release();

    boolean isAvailable();
}
