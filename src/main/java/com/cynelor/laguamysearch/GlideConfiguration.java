/*
 * Glide module that has Glide prefer 32-bit ARGB_8888 bitmaps when decoding images, keeping full
 * colour and alpha at a higher memory cost per pixel.
 */
package com.cynelor.laguamysearch;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {

        // Prefer ARGB_8888 when decoding bitmaps
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        // Glide's own components serve this app.
    }
}
