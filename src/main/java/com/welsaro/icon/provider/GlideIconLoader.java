/*
 * Loads an image stored in Firebase Storage under a relative path through Glide, and the
 * constructor used decides the mode. One mode loads straight into an ImageView; the other hands a
 * Bitmap of a given size to an IconTarget. load() moves the work onto the main thread. loadInto()
 * resolves the storage reference, starts the Glide request, keeps it in request and arms a
 * five-second timer on the main handler. Glide's completion callbacks remove the timer; if it
 * fires while the request is still running, the callback or listener is told instead.
 */
package com.welsaro.icon.provider;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.util.Util;
import com.google.firebase.storage.StorageReference;
import com.welsaro.base.icon.IconListener;
import com.welsaro.base.icon.IconLoader;
import com.welsaro.base.icon.IconTarget;

public class GlideIconLoader implements IconLoader {
    private int width;
    private int height;
    private ImageView imageView;
    private IconTarget callback;
    private Drawable placeholder;
    private com.bumptech.glide.request.Request request;
    private IconListener timeoutListener;
    private Handler handler = new Handler(Looper.getMainLooper());
    private String path;
    private boolean preferArgb;
    /**
     * Runs on the main looper. It does nothing if no request was started or the request has
     * already finished. Otherwise the IconTarget wins when present, so the listener is reached
     * only in the ImageView form, where callback is null.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (request == null || !request.isRunning()) {
                return;
            }
            if (callback != null) {
                callback.onLoadCleared();
            } else if (timeoutListener != null) {
                timeoutListener.onLoaded();
            }
        }
    };

    /**
     * ImageView form: width and height stay 0, and imageView being set makes loadInto take the
     * view branch.
     */
    public GlideIconLoader(String path, ImageView imageView, IconListener listener, Drawable placeholder, boolean preferArgb) {
        this.path = path;
        this.imageView = imageView;
        this.placeholder = placeholder;
        this.timeoutListener = listener;
        this.preferArgb = preferArgb;
    }

    /**
     * Bitmap form: imageView stays null, so loadInto takes the callback branch with this width and
     * height.
     */
    public GlideIconLoader(String path, int width, int height, IconTarget callback, Drawable placeholder, boolean preferArgb) {
        this.path = path;
        this.width = width;
        this.height = height;
        this.callback = callback;
        this.placeholder = placeholder;
        this.preferArgb = preferArgb;
    }

    private void loadInto(Context context) {
        com.google.firebase.FirebaseApp.initializeApp(context.getApplicationContext());
        com.google.firebase.storage.FirebaseStorage storage = com.google.firebase.storage.FirebaseStorage.getInstance();
        // The path is resolved below the storage root, e.g. weather/weather_sun.png from
        // IconInfoProvider.
        StorageReference ref = storage.getReference().child(path);
        if (imageView != null) {
            // Glide refuses to start a load for a destroyed Activity, so such a load is dropped
            // with no request and no timer. Activity.isDestroyed needs API 17, and the check
            // applies only on the main thread.
            if (context instanceof Activity && Util.isOnMainThread() && Build.VERSION.SDK_INT >= 17 && ((Activity) context).isDestroyed()) {
                return;
            }
            // DATA keeps the fetched source bytes on disk rather than decoded or resized results.
            RequestOptions options = new RequestOptions()
                    .placeholder(placeholder)
                    .diskCacheStrategy(DiskCacheStrategy.DATA);

            request = com.bumptech.glide.Glide.with(context).load(ref)
                    .apply(options)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                            cancelTimeout();
                            // Returning false leaves Glide to put its normal failure state into
                            // the view.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                            cancelTimeout();
                            // Returning false lets Glide set the drawable on the view itself.
                            return false;
                        }
                    })
                    .into(imageView)
                    .getRequest();
            // Armed after into() has returned, so request is already assigned when the timer
            // checks isRunning.
            startTimeout();
        } else if (callback != null) {
            com.bumptech.glide.request.BaseRequestOptions<?> options = new RequestOptions();

            // Hardware bitmaps keep their pixels in GPU memory, so disallowing them gives the
            // IconTarget a bitmap it can read and draw in software.
            options = options.disallowHardwareConfig();
            if (preferArgb) {
                options = options.format(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
            }
            request = com.bumptech.glide.Glide.with(context)
                    .asBitmap()
                    .load(ref)
                    .apply(options).into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>(width, height) {

                        @Override
                        public void onLoadStarted(Drawable placeholder) {
                            super.onLoadStarted(placeholder);
                            callback.onLoadStarted(placeholder);
                            cancelTimeout();
                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            callback.onLoadFailed(errorDrawable);
                            cancelTimeout();
                        }

                        @Override
                        public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                            callback.onResourceReady(resource);
                            cancelTimeout();
                        }
                    })
                    .getRequest();
            startTimeout();
        }
    }

    private void cancelTimeout() {
        handler.removeCallbacks(timeoutRunnable);
    }

    private void startTimeout() {
        //five second timeout for loading
        handler.postDelayed(timeoutRunnable, 5000);
    }

    @Override
    public void load(final Context context) {
        // Without a path or a context nothing is requested and no timer is armed.
        if (TextUtils.isEmpty(path) || context == null) {
            return;
        }
        // Glide's into() must run on the main thread, so calls from other threads are posted there
        // and load() returns before the request starts.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            loadInto(context);
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loadInto(context);
                }
            });
        }
    }
}
