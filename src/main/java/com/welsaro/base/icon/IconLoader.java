/*
 * Object returned by IconRequestBuilder.build; load starts the request with a Context.
 */
package com.welsaro.base.icon;

import android.content.Context;

public interface IconLoader {
    void load(Context context);
}
