/*
 * Records one finished download in a named cache file, even one that is not currently loaded, and
 * writes that file back. It answers by local broadcast with the original request's extras. The map
 * it changes is the registered one if there is one, else the map read from disk, else a new map
 * when the file does not exist yet.
 */
package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which
 * need not be the current one, and answers SAVED, CANCELLED or ERROR with the request's extras
 * (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = AudioCacheSaver.PREFIX + "AudioCacheUpdater.broadcast.";

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startForeground(this);
        // Missing extras come back as null.
        String fileName = intent.getStringExtra(AudioCacheSaver.PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(AudioCacheSaver.PREFIX + "extra.KEY");
        String path = intent.getStringExtra(AudioCacheSaver.PREFIX + "extra.PATH");
        try {
            // A registered map is the live one; otherwise the file is read, or begun.
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                try (FileInputStream in = openFileInput(fileName)) {
                    map = AudioCacheMap.readFrom(in);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setFilePath(key, path);
            map.setCached(key, true);
            // The path and the cached flag are set before the status, so an itemListener on a
            // registered map sees a complete item when setStatus notifies it.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // A cancel skips only the write; a registered map has already been changed in memory.
            if (cancelled) {
                AudioCacheSaver.broadcast(this, PREFIX + "CANCELLED", intent);
                return;
            }
            // The whole map is written over the file, including any entries that were read from
            // disk.
            try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                map.writeTo(out);
            }
            // The reply carries every extra of the request, so AUTOPLAY and AUTOPLAY_INTENT come
            // back to the listener unchanged.
            AudioCacheSaver.broadcast(this, PREFIX + "SAVED", intent);
        } catch (IOException e) {
            // A malformed existing file also ends here, before anything is written.
            e.printStackTrace();
            AudioCacheSaver.broadcast(this, PREFIX + "ERROR", intent);
        }
    }
}
