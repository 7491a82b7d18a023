package com.mivorio.dev516441.app912874;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(final GlideBuilder builder) {
        // Decode images preferring the 32-bit ARGB_8888 format.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
