package com.welsaro.icon.provider;

import android.content.Context;

import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.firebase.storage.StorageReference;

import java.io.InputStream;

/**
 * GlideIconLoader passes StorageReference references to Glide as models. This registry entry
 * pairs StorageReference with InputStream data.
 */
@GlideModule
public final class GlideConfigModule extends com.bumptech.glide.module.AppGlideModule {

    @Override
    public void registerComponents(Context context, com.bumptech.glide.Glide glide, Registry registry) {
        registry.append(StorageReference.class, InputStream.class, new FirebaseImageLoader.Factory());
    }
}
