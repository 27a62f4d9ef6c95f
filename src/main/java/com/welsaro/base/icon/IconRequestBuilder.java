/*
 * Fluent builder for an icon request. Each setter returns the builder for chaining, covering
 * placeholder, callback, animation, key, size and target ImageView. build yields the IconLoader
 * whose load starts it.
 */
package com.welsaro.base.icon;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public interface IconRequestBuilder {
    IconRequestBuilder setPlaceholder(Drawable placeholder);

    IconRequestBuilder setCallback(IconTarget callback);

    IconRequestBuilder setAnimated(boolean isAnimated);

    IconRequestBuilder withKey(String url);

    IconRequestBuilder withSize(int width, int height);

    IconRequestBuilder into(ImageView imageView, IconListener listener);

    IconLoader build();

}
