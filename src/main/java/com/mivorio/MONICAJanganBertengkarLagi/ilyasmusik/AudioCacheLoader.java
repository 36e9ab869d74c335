/*
 * Loads a saved cache file into the shared cache registry as a queued service job, then reports
 * the outcome by local broadcast. The reply always carries the file name and the request's
 * MERGE_AND_DELETE flag, so a listener can tell which load finished and whether to merge.
 * Destroying the service sets cancelled, which keeps a read that has finished from being
 * registered.
 */
package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into the registry of AudioCacheService and answers LOADED,
 * FILE_NOT_FOUND, CANCELLED or ERROR with the FILENAME, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = AudioCacheSaver.PREFIX + "AudioCacheLoader.broadcast.";
    private static final String EXTRA_MERGE_AND_DELETE = AudioCacheSaver.PREFIX + "extra.MERGE_AND_DELETE";

    /**
     * Set in onDestroy on the main thread and read on the job's worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        Intent result = new Intent().putExtra(AudioCacheSaver.EXTRA_FILENAME, fileName)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        try (FileInputStream in = openFileInput(fileName)) {
            AudioCacheMap map = AudioCacheMap.readFrom(in);
            // The check comes after the read, so a cancelled job never registers its map.
            if (cancelled) {
                AudioCacheSaver.broadcast(this, PREFIX + "CANCELLED", result);
                return;
            }
            AudioCacheService.registerCache(fileName, map);
            AudioCacheSaver.broadcast(this, PREFIX + "LOADED", result);
        } catch (FileNotFoundException e) {
            // A missing file is an expected case and gets its own reply, apart from read errors.
            AudioCacheSaver.broadcast(this, PREFIX + "FILE_NOT_FOUND", result);
        } catch (IOException e) {
            // readFrom wraps malformed JSON as IOException too, so bad file contents also end
            // here.
            e.printStackTrace();
            AudioCacheSaver.broadcast(this, PREFIX + "ERROR", result);
        }
    }
}
