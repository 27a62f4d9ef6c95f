/*
 * Collects icon request settings through chained setters and turns them into a GlideIconLoader
 * when build() is called. If the key is non-empty and a view is set, build() makes the ImageView
 * form. Otherwise a callback makes the sized Bitmap form, and with neither set build() returns
 * null. Each build() clears the view, listener, callback and placeholder but keeps the key, size
 * and setAnimated flag.
 */
package com.welsaro.icon.provider;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.welsaro.base.icon.IconListener;
import com.welsaro.base.icon.IconLoader;
import com.welsaro.base.icon.IconRequestBuilder;
import com.welsaro.base.icon.IconTarget;

public class DefaultIconBuilder implements IconRequestBuilder {
    private Drawable placeholder;
    private String path;
    private int width;
    private int height;
    private boolean preferArgb;
    private IconTarget callback;
    private IconListener timeoutListener;
    private ImageView imageView;

    @Override
    public IconLoader build() {
        IconLoader loader = null;
        // In this form the size set by withSize is not passed on, and Glide sizes the load from
        // the view.
        if (!TextUtils.isEmpty(path) && imageView != null) {
            loader = new GlideIconLoader(path, imageView, timeoutListener, placeholder, preferArgb);
        } else if (callback != null) {
            // The key is not checked on this path, so an empty key still yields a loader; its
            // load() then returns without doing anything.
            loader = new GlideIconLoader(path, width, height, callback, placeholder, preferArgb);
        }

        // clear the per-request params; path, size and preferArgb are kept
        imageView = null;
        placeholder = null;
        callback = null;
        timeoutListener = null;
        return loader;
    }

    @Override
    public IconRequestBuilder into(ImageView imageView, IconListener listener) {
        this.imageView = imageView;
        this.timeoutListener = listener;
        return this;
    }

    @Override
    public IconRequestBuilder withKey(String key) {
        this.path = key;
        return this;
    }

    @Override
    public IconRequestBuilder withSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    @Override
    public IconRequestBuilder setAnimated(boolean preferArgb) {
        this.preferArgb = preferArgb;

        return this;
    }

    @Override
    public IconRequestBuilder setCallback(IconTarget callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public IconRequestBuilder setPlaceholder(Drawable d) {
        this.placeholder = d;
        return this;
    }
}
