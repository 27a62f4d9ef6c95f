/*
 * Makes Glide's request manager hand out the app's own GlideRequestBuilder and GlideRequestOptions
 * subtypes instead of the stock ones. as() builds a GlideRequestBuilder directly. The asBitmap,
 * asDrawable and load overrides call the superclass and cast the result, which holds because
 * Glide's RequestManager builds those builders through the overridden as(). Options set on the
 * manager are always stored as GlideRequestOptions, so builders copied from them keep the subtype
 * too.
 */
package com.welsaro.screenlock;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

public class AppGlideRequests extends RequestManager {
    public AppGlideRequests(Glide glide, Lifecycle lifecycle,
                            RequestManagerTreeNode requestManagerTreeNode, Context context) {
        super(glide, lifecycle, requestManagerTreeNode, context);
    }

    @Override
    protected void setRequestOptions(RequestOptions toSet) {
        // Options that are already GlideRequestOptions are stored as they are; any other
        // RequestOptions are copied into a fresh GlideRequestOptions through apply(), so the
        // stored options always have the subtype.
        if (toSet instanceof GlideRequestOptions) {
            super.setRequestOptions(toSet);
        } else {
            super.setRequestOptions(new GlideRequestOptions().apply(toSet));
        }
    }

    @Override
    public <ResourceType> GlideRequestBuilder<ResourceType> as(
            Class<ResourceType> resourceClass) {
        // Every typed builder, including those behind the asBitmap and load overloads below, comes
        // from here with this manager's Glide instance and context.
        return new GlideRequestBuilder<>(glide,
                this, resourceClass, context);
    }

    @Override
    public GlideRequestBuilder<Bitmap> asBitmap() {
        // The cast works only because super.asBitmap() obtains its builder from the overridden
        // as() above.
        return (GlideRequestBuilder<Bitmap>) super.asBitmap();
    }

    @Override
    public GlideRequestBuilder<Drawable> asDrawable() {
        return (GlideRequestBuilder<Drawable>) super.asDrawable();
    }

    @Override
    public GlideRequestBuilder<Drawable> load(Uri uri) {
        return (GlideRequestBuilder<Drawable>) super.load(uri);
    }

    @Override
    public GlideRequestBuilder<Drawable> load(File fileUri) {
        return (GlideRequestBuilder<Drawable>) super.load(fileUri);
    }

    @Override
    public GlideRequestBuilder<Drawable> load(Integer model) {
        return (GlideRequestBuilder<Drawable>) super.load(model);
    }

    @Override
    public GlideRequestBuilder<Drawable> load(Object model) {
        return (GlideRequestBuilder<Drawable>) super.load(model);
    }

    @Override
    public GlideRequestBuilder<Drawable> load(String url) {
        return (GlideRequestBuilder<Drawable>) super.load(url);
    }
}
