/*
 * Combines a storage check and a network check into one go-ahead for downloads.
 */
package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

import android.os.Environment;

/**
 * Whether the cache can keep downloads now.
 */
public final class DownloadConditions {
    private DownloadConditions() {
    }

    // The cache folder lives on external storage.
    public static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isDownloadAllowed() {
        // Storage is checked first, so the interface scan is skipped when storage is not mounted.
        return isStorageMounted() && ConnectivityUtils.isConnected();
    }
}
