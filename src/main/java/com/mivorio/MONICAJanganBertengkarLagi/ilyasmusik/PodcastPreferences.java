/*
 * Reads the podcast playback mode from a private preferences file, where the mode is kept as its
 * PlaybackMode constant name.
 */
package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

import android.content.Context;

/**
 * The user's podcast settings.
 */
public final class PodcastPreferences {
    static final String PREFS_NAME = "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.PodcastPreferences";

    private PodcastPreferences() {
    }

    // STREAM unless another mode was stored.
    public static PlaybackMode getPlaybackMode(Context context) {
        String mode = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("PLAYBACK_MODE", PlaybackMode.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored text names no PlaybackMode
        // constant.
        return PlaybackMode.valueOf(mode);
    }
}
