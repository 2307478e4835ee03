package com.meldetec.suarakatakmp3;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    // Decode images with the higher quality ARGB_8888 format
    @Override
    public final void a(f_2 builder) {
        // Glide reads this format when choosing the bitmap config for decoded images, so every
        // load gets 8-bit alpha and colour channels.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
