package com.welsaro.icon.provider;

import android.content.Context;

import com.bumptech.glide.Registry;
import com.google.firebase.storage.h;

import java.io.InputStream;

/**
 * GlideIconLoader passes h references to Glide as models. This registry entry pairs h with
 * InputStream data.
 */
public final class GlideConfigModule extends com.bumptech.glide.o.c_2 {

    @Override
    public void a(Context context, com.bumptech.glide.c_2 glide, Registry registry) {
        registry.d(h.class, InputStream.class, new com.firebase.ui.storage.a.a.a_2());
    }
}
