package com.mivorio.dev453956.app1042916;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Configure Glide to prefer 32bit colour
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(com.bumptech.glide.f_2 bitmapBuilder) {
        // Only a preference; ARGB_8888 takes four bytes per pixel.
        bitmapBuilder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
