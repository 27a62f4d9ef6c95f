/*
 * Callback set through IconRequestBuilder.setCallback. It receives a placeholder on start, an
 * error drawable on failure, a Bitmap when ready, and a clear notice.
 */
package com.welsaro.base.icon;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public interface IconTarget {

    void onLoadStarted(Drawable placeholder);

    void onLoadCleared();

    void onLoadFailed(Drawable errorDrawable);

    void onResourceReady(Bitmap bitmap);
}
