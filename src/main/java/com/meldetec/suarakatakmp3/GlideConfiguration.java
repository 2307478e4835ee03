/*
 * Glide module that makes Glide prefer ARGB_8888 decoding over its default format and adds no
 * custom components.
 */
package com.meldetec.suarakatakmp3;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    // Decode images with the higher quality ARGB_8888 format
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps only its default registered components.
     */
    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
