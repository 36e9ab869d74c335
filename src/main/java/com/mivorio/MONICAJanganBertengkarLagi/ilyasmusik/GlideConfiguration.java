package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a {
    /**
     * Sets only the decode format and leaves other builder fields untouched.
     */
    @Override
    public final void a(f_2 builder) {
        // Decode all images in the ARGB_8888 Bitmap format
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
