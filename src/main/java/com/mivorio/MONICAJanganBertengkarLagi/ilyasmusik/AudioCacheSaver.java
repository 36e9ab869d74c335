/*
 * Writes the cache map registered under a file name to the app's private storage as a queued
 * service job, running in the foreground while it works, and reports the result by local
 * broadcast. The class also holds what the loader and the updater share with it: the action and
 * extra prefix, the FILENAME extra, the foreground notification and the broadcast helper.
 */
package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files folder, and
 * answers SAVED, CANCELLED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Every action and extra of the cache services is built from this prefix.
     */
    static final String PREFIX = "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.";
    static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so each job first shows the cache's notification.
     */
    static void startForeground(IntentService service) {
        // Saver and updater use the same notification id, so their jobs share one foreground
        // notification.
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
        service.startForeground(R.id.audio_cache_save_notification, notification);
    }

    static void broadcast(Context context, String action, Intent extras) {
        Intent intent = new Intent(action);
        // Receivers must list CATEGORY_DEFAULT in their filters, because every category on an
        // intent has to match the filter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All extras of the given intent are copied, so callers pass either a result intent or the
        // original request.
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each job calls startForeground before doing its work.
        startForeground(this);
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        Intent result = new Intent().putExtra(EXTRA_FILENAME, fileName);
        // Nothing is registered under this name, so there is nothing to write.
        if (map == null) {
            broadcast(this, PREFIX + "AudioCacheSaver.broadcast.ERROR", result);
            return;
        }
        // MODE_PRIVATE replaces any earlier contents of the file.
        try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
            map.writeTo(out);
            // A cancel that arrives during the write still leaves the file written; it only
            // changes which action is reported.
            broadcast(this, PREFIX + "AudioCacheSaver.broadcast." + (cancelled ? "CANCELLED" : "SAVED"), result);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast(this, PREFIX + "AudioCacheSaver.broadcast.ERROR", result);
        }
    }
}
