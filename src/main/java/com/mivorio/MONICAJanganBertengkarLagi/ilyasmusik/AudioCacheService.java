/*
 * Keeps a cache of downloaded audio files for a music player and runs it as an Android service.
 * Each source URI is mapped to a local file through an AudioCacheMap. Clients bind or send start
 * commands that call download, cancelDownload or deleteCache. The service hands the work to
 * FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater by intents, and four
 * inner receivers turn their local broadcasts back into map updates and AudioCache events. Shared
 * state includes the current map and its file name, the pending download keys and a counter that
 * holds the service in the foreground, and names that stop a second load or save of the same file.
 * Every status change stamps lastModifiedTime, and a save starts when that time is later than
 * lastSavedTime, once downloads drain to zero or on destroy.
 */
package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A bound and started service whose public methods act on cacheMap, the map for currentFileName.
 * Results from the helper services come back asynchronously through the registered receivers,
 * never as return values.
 */
public class AudioCacheService extends Service implements PendingBinding {
    /**
     * Handles FileDownloader results. An event is taken only if it was started for the current
     * cache file or its key already has an entry in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.AUDIO_CACHE_FILENAME");
            // The downloader echoes the cache file name that download() put in the request. A
            // missing name makes this false, so such events rely on hasEntry alone.
            boolean isCurrentFile = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);

            if ("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    // Events for unknown keys under another cache file are dropped here, except
                    // that DOWNLOADED is also forwarded to the updater further down.
                    if (isCurrentFile || cacheMap.hasEntry(key)) {
                        String filePath = intent.getStringExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                        // The set ignores duplicates, so a key that download() already added stays
                        // in it once and isPending stays true until a final event removes it.
                        addPendingDownload(key);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.FROM_URI", key);
                        downloadingIntent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.TO_PATH", filePath);
                        // The event is rebroadcast under the AudioCache action with the same URI
                        // and target path, so listeners only need the service's own actions.
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.hasEntry(key)) {
                        String path = intent.getStringExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.TO_PATH");
                        // The item is flagged as cached before the DOWNLOADED status is set, so
                        // anything reacting to that status change sees the cached flag already on.
                        cacheMap.setCached(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.AUTOPLAY", false)) {
                            // The caller's autoplay PendingIntent travels through the downloader's
                            // extras. If it has been cancelled, send throws, the exception is
                            // swallowed and nothing plays.
                            PendingIntent pi = intent.getParcelableExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.AUTOPLAY_INTENT");

                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Captured before the key is removed from pendingDownloads, because
                        // isPending is false after the removal.
                        boolean wasPending = isCurrentFile || isPending(key);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                // An emptied set is replaced by null. isPending and
                                // addPendingDownload both handle null, and the set is recreated on
                                // the next download.
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        // The counter is decremented only for downloads this service was tracking.
                        // At zero it is clamped, the map is saved if it changed, and
                        // stopForeground(true) also removes the progress notification.
                        if (wasPending) {
                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file: let the updater record it there
                    if (!isCurrentFile) {
                        String path = intent.getStringExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.TO_PATH");

                        // The updater needs all three values to record the download in the other
                        // cache file. If any is null or empty, nothing is forwarded.
                        if (audioCacheFileName != null && audioCacheFileName.length() > 0 &&
                                key != null && key.length() > 0 &&
                                path != null && path.length() > 0) {
                            // The updater is started as a foreground service because this may run
                            // while the app is in the background, where a plain startService can
                            // be refused on newer Android versions.
                            Intent updaterIntent = new Intent("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // All original extras, including the autoplay flag and intent, are
                                // copied first, so the three explicit puts below overwrite any
                                // keys of the same name.
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            updaterIntent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.KEY", key);
                            updaterIntent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.PATH", path);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if ("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.hasEntry(key)) {
                        long transferred = intent.getLongExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.TOTAL_BYTES", 0);
                        CharSequence text = "";
                        String path = intent.getStringExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.TO_PATH");

                        if (path != null) {
                            // Only the file name is shown as the notification text. For example,
                            // "/data/files/audio/a1.mp3" gives "a1.mp3". A path with no '/' falls
                            // back to the last '\\', and with neither separator the whole path is
                            // used.
                            int filePos = path.lastIndexOf('/');

                            if (filePos < 0) {
                                filePos = path.lastIndexOf('\\');
                            }

                            if (filePos >= 0) {
                                text = path.substring(filePos + 1);
                            } else {
                                text = path;
                            }
                        }

                        // Byte counts are narrowed to int for the bar. For example, 5,000,000 of
                        // 10,000,000 bytes shows half. Missing extras default to 0 for both
                        // values.
                        Notification notification = getNotificationBuilder()
                                .setContentText(text)
                                .setProgress((int)total, (int)transferred, false)
                                .build();
                        // Uses the same id that download() passed to startForeground, so this
                        // replaces the foreground notification's content instead of adding a
                        // second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.hasEntry(key)) {
                        // The status is set first for any accepted key. Pending bookkeeping only
                        // runs for current-file downloads or keys this service tracks.
                        cacheMap.setStatus(key, CacheItem.Status.CANCELLED);

                        if (isCurrentFile || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.hasEntry(key)) {
                        cacheMap.setStatus(key, CacheItem.Status.ERROR);
                        String error = intent.getStringExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.ERROR_MESSAGE");

                        // Without a message, the generic error goes out with an empty FILE extra.
                        // With one, the message itself is put in the FILE extra of the same ERROR
                        // action.
                        if (error == null || error.length() <= 0) {
                            broadcastError();
                        } else {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.FILE", error);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        }

                        if (isCurrentFile || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Handles AudioCacheSaver results. Only the save named by savingFileName is accepted, so
     * results for other files or stale saves are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    // Stamping the save time makes hasUnsavedChanges false until the next status
                    // change bumps lastModifiedTime past it.
                    lastSavedTime = System.currentTimeMillis();

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    // Cleared before the pending load starts, so a later startSaving for this same
                    // name is no longer blocked by the duplicate check.
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // A load held in pendingFileName starts once the save has finished,
                        // whether it succeeded, was cancelled or failed. loadFile also clears the
                        // name when it matches.
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

            if ("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

            if ("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }
    /**
     * Handles AudioCacheLoader results for two kinds of request: plain loads of the current file,
     * and merge loads started by loadAndMerge for other files.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.FILENAME");

                if (fileName != null && fileName.length() > 0) {
                    boolean isMergeTask = intent.getBooleanExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.MERGE_AND_DELETE", false);

                    if (isMergeTask) {
                        // A merge load of the current file itself is ignored. The loaded data is
                        // looked up in the static registry under the merged file's name, and
                        // nothing happens if no map is found there.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap map = getCache(fileName);

                            if (map != null) {
                                if (map != null) {
                                    map.deleteListener = mapDeleteListener;
                                    map.itemListener = statusListener;

                                    // Entries from the in-memory map are merged into the loaded
                                    // map. The loaded map then becomes the current one and is
                                    // registered under currentFileName, not under the merged
                                    // file's name.
                                    if (map != cacheMap && cacheMap != null) {
                                        map.mergeFrom(cacheMap);
                                    }

                                    cacheMap = map;
                                    registerCache(currentFileName, cacheMap);
                                }

                                // The merged file lives in the app's private files directory. It
                                // is deleted asynchronously, and the outcome is ignored because
                                // its data now lives in the current map.
                                File merged = getFileStreamPath(fileName);
                                final String mergedPath = merged.getAbsolutePath();

                                if (merged.exists()) {
                                    FileDeleteTask deleteTask =
                                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public void onResult(boolean success) {
                                                    // Nothing to do once the merged cache file is deleted
                                                }
                                            });
                                    deleteTask.execute(mergedPath);
                                }

                                // Flagging the name in preferences makes loadAndMerge skip this
                                // file from now on, even after its registry entry is removed
                                // below.
                                markNotFound(AudioCacheService.this, fileName);

                                if (fileName != null && fileName.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(fileName);
                                    }
                                }

                                // Bumping the modification time makes the next saveIfChanged write
                                // the merged map out under the current file name.
                                lastModifiedTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    } else {
                        // A plain load is accepted only if it is still for the current file. If
                        // setCurrentFile has since switched files, the result is dropped.
                        if (fileName.equals(currentFileName)) {
                            // selectCache reads the registry again for this name and reattaches
                            // both listeners. Because merge is true, any in-memory map that is a
                            // different object is merged into the loaded one.
                            selectCache(fileName, true);

                            if (fileName.equals(pendingFileName)) {
                                pendingFileName = "";
                            }

                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            // Clearing the name lets a later loadFile request this same file
                            // again.
                            loadingFileName = "";
                        }
                    }
                }
            }

            if ("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }

            if ("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.FILENAME");
                boolean isMergeTask = intent.getBooleanExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.MERGE_AND_DELETE", false);

                if (isMergeTask) {
                    // A merge source that no longer exists is flagged so loadAndMerge does not
                    // keep asking the loader for it. No error is broadcast for merge loads.
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }

            if ("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.FILENAME");
                boolean isMergeTask = intent.getBooleanExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.MERGE_AND_DELETE", false);

                // Failed merge loads are dropped silently. Only a failure of the load in flight is
                // reported.
                if (!isMergeTask) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }
    /**
     * Handles results from AudioCacheUpdater, which records downloads whose cache file was not
     * current when they finished. Each of the three outcomes settles pending bookkeeping for keys
     * this service still tracks.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.KEY");

                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.PATH");

                    // The autoplay request forwarded with the DOWNLOADED extras fires only after
                    // the other cache file has been updated.
                    if (intent.getBooleanExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.AUTOPLAY_INTENT");

                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // DOWNLOADED is broadcast in both branches. Only a tracked key also lowers the
                    // counter and may end foreground mode.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Name of the private preferences file that holds the "notfound_" flags written by
     * markNotFound and read by loadAndMerge.
     */
    private static final String SHARED_PREFS = "AudioCacheService";

    /**
     * Name of the cache file that cacheMap belongs to. An empty value means no file has been
     * chosen yet, and setCurrentFile treats that case specially.
     */
    private String currentFileName = "";
    private String pendingFileName = "";
    /**
     * loadingFileName and savingFileName hold the file whose load or save is in flight, or "" when
     * there is none. They block duplicate requests and filter result broadcasts. onCreate sets
     * both to "".
     */
    private String loadingFileName;
    private String savingFileName;
    /**
     * Wall-clock millisecond stamps. hasUnsavedChanges compares them, and both start at 0.
     */
    private long lastSavedTime;
    private long lastModifiedTime;
    /**
     * Number of downloads that hold the service in the foreground. download() raises it, and final
     * events lower it with a floor of 0.
     */
    private int activeDownloads;
    /**
     * Keys of downloads in flight. Holds null instead of an empty set.
     */
    private Set<String> pendingDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private CacheItemListener listener;
    /**
     * Static, so the registry outlives a single service instance. It is created lazily as a
     * ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Assigned in onCreate. Every event the service sends goes through it, so only receivers in
     * this process get them.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Installed on every map the service adopts. It turns a map's file deletions into DELETED
     * broadcasts, or into ERROR broadcasts that carry a localized message naming the path.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created at construction with the delete listener only. onCreate attaches statusListener
     * before any other use.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);
    /**
     * Installed as the item listener of the current map. Every status change bumps
     * lastModifiedTime, which feeds hasUnsavedChanges, broadcasts the status name with the key,
     * and is passed on to listener when one is set.
     */
    private PendingBinding.CacheItemListener statusListener =
            new PendingBinding.CacheItemListener() {
                @Override
                public void onStatusChange(String key, CacheItem.Status status) {
                    lastModifiedTime = System.currentTimeMillis();
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.STATUS", status.name());
                    intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.FILE", key);
                    localBroadcastManager.sendBroadcast(intent);

                    if (listener != null) {
                        listener.onStatusChange(key, status);
                    }
                }
            };

    /**
     * A null or empty file name is ignored. A null map removes the entry for that name instead of
     * storing null, which a ConcurrentHashMap would reject.
     */
    public static void registerCache(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, for a registry not created yet, or for an unregistered name.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(fileName);
            }
        }

        return null;
    }

    /**
     * The flag is stored under "notfound_" plus the file name, and apply() writes it
     * asynchronously. An empty name is not recorded.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.SHARED_PREFS, MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the file name before the saver starts, so the registry holds it when
     * the save runs. A second request for the file already being saved is dropped.
     */
    private void startSaving(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, map);
            intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.FILENAME", fileName);
            savingFileName = fileName;
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Saves the current map to currentFileName only when something changed since the last
     * completed save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            final long now = System.currentTimeMillis();
            startSaving(currentFileName, cacheMap);
        }
    }

    /**
     * Makes fileName current. If the registry already holds a map for it, that map is adopted at
     * once. Otherwise an empty map is registered and a load is requested, and the loaded result
     * arrives later through AudioCacheLoaderReceiver.
     */
    private void selectCache(String fileName, boolean merge) {
        AudioCacheMap newMap = getCache(fileName);

        if (newMap == null) {
            // The previous map is dropped here without merging. The new, empty map is registered
            // first so the LOADED handler finds it under this name.
            cacheMap = new AudioCacheMap(mapDeleteListener);
            cacheMap.itemListener = statusListener;
            registerCache(fileName, cacheMap);
            loadFile(fileName);
        } else {
            newMap.deleteListener = mapDeleteListener;
            newMap.itemListener = statusListener;

            // The outgoing map's entries are folded into the adopted one only on request and only
            // when the two are different objects.
            if (merge && cacheMap != null && newMap != cacheMap) {
                newMap.mergeFrom(cacheMap);
            }

            cacheMap = newMap;
        }

        // Set after any load request. The loader's result comes back through a later broadcast,
        // and its handler compares against this value.
        currentFileName = fileName;
    }

    /**
     * For example, a change at 1000 ms after a save at 900 ms means there are unsaved changes.
     * With both still 0, there are none.
     */
    private boolean hasUnsavedChanges() {
        return lastModifiedTime > lastSavedTime;
    }

    /**
     * Created once and reused. Content text and progress set for one notification carry into later
     * builds unless they are overwritten. The "audio_cache" channel it names is created in
     * onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    private void save(String fileName) {
        startSaving(fileName, cacheMap);
    }

    /**
     * Creates the set lazily, since an empty set is stored as null.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }

        pendingDownloads.add(key);
    }

    /**
     * The generic error form, with an empty FILE extra and no message.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Skips a null or empty name and any name already loading. The name is recorded before the
     * loader starts so a second call is recognized as a duplicate.
     */
    void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);

            // A deferred request for this file is now satisfied, so it is cleared to stop the
            // saver receiver from loading the file again.
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Each of these delegates does nothing once onDestroy has set cacheMap to null.
     */
    public void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public void setStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    public void setCached(String key, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(key, cached);
        }
    }

    /**
     * Returns true when the key is already pending, already cached with its file on disk, or a
     * request was sent to FileDownloader. Returns false for a missing map, an empty key or no
     * connectivity. The pending check comes first, so a duplicate request never adds to the
     * counter.
     */
    public boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoPlayIntent) {
        if (isPending(key)) {
            return true;
        }

        if (cacheMap == null ||
                key == null || key.length() <= 0) {
            return false;
        }

        // A cached flag whose file has gone missing falls through to a fresh download instead of
        // reporting ALREADY_IN_CACHE.
        if (!overwrite && cacheMap.isCached(key)) {
            String filePath = cacheMap.getFilePath(key);

            if (new File(filePath).exists()) {
                cacheMap.setStatus(key, CacheItem.Status.READY);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.TO_PATH", filePath);
                localBroadcastManager.sendBroadcast(intent);
                return true;
            }
        }

        if (!ConnectivityUtils.isConnected()) {
            return false;
        }

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The counter is raised before startForeground so that final events balance it. Each
        // accepted request adds one.
        activeDownloads++;
        // The service goes foreground only once the request goes to FileDownloader, with empty
        // text that later progress broadcasts fill in.
        startForeground(R.id.audio_download_notification, notification);
        cacheMap.setStatus(key, CacheItem.Status.QUEUED);
        // The cache directory is created if needed before the target path is made and stored on
        // the item.
        File dir = new File(cacheMap.getDirectory());
        dir.mkdirs();
        String filePath = cacheMap.createFilePath(key);
        cacheMap.setFilePath(key, filePath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.TO_PATH", cacheMap.getFilePath(key));
        intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.AUTOPLAY", autoplay);
        // The current file name travels with the request, so the receiver can tell later whether
        // the result belongs to the map that is then current.
        intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.TIMESTAMP", System.currentTimeMillis());

        if (autoPlayIntent != null) {
            intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.AUTOPLAY_INTENT", autoPlayIntent);
        }

        // The downloader always gets false here. The overwrite argument only decides whether the
        // cached-file shortcut above is skipped.
        intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.OVERWRITE", false);
        ArrayList<String> unacceptable = new ArrayList<>();
        // Responses typed text/html are listed as unacceptable, so a web page is not saved as
        // audio.
        unacceptable.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        startService(intent);
        // The key becomes pending only after the service start has been requested. That is what
        // makes the first check in this method return true for repeats.
        addPendingDownload(key);
        return true;
    }

    void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the loader to read another cache file so its entries can be merged into the current
     * map. Files flagged as not found, and the current file, are skipped. The result is handled by
     * AudioCacheLoaderReceiver, which deletes the source file afterwards.
     */
    public void loadAndMerge(String fileName) {
        if (fileName.length() <= 0) {
            return;
        }

        final boolean notFound;
        if (fileName.length() > 0) {
            SharedPreferences prefs = getSharedPreferences(AudioCacheService.SHARED_PREFS, MODE_PRIVATE);
            notFound = prefs != null && prefs.getBoolean("notfound_" + fileName, false);
        } else {
            notFound = false;
        }
        if (!notFound && !fileName.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.FILENAME", fileName);
            intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * This error form carries the key in FILE and the message in ERROR_MESSAGE.
     */
    void broadcastError(String key, String error) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Switches the service to another cache file. For example, with "a" current,
     * setCurrentFile("b") registers and saves "a", then selects "b" without merging. When no file
     * was chosen yet, entries gathered so far are merged into the new file's map.
     */
    public void setCurrentFile(String fileName) {
        if (fileName.length() <= 0) {
            return;
        }

        if (cacheMap != null) {
            if (fileName.equals(currentFileName)) {
                return;
            }

            if (currentFileName == null || currentFileName.length() <= 0) {
                selectCache(fileName, true);
                return;
            }

            registerCache(currentFileName, cacheMap);
            save(currentFileName);
        }

        // Also reached when cacheMap is null, in which case the old state is neither registered
        // nor saved before the switch.
        selectCache(fileName, false);
    }

    boolean isPending(String key) {
        return pendingDownloads != null
                && key != null
                && pendingDownloads.contains(key);
    }

    public boolean downloadAudio(String key) {
        return download(key, false, false, null);
    }

    /**
     * Only queued or running downloads are cancelled, by asking FileDownloader to cancel the URI.
     * Status and counters change later, when its CANCELLED broadcast arrives.
     */
    public void cancelDownload(String key) {
        if (cacheMap == null ||
                key == null || key.length() <= 0) {
            return;
        }

        CacheItem.Status status = cacheMap.getStatus(key);

        if (status == CacheItem.Status.QUEUED ||
                status == CacheItem.Status.DOWNLOADING) {
            Intent intent = new Intent("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.FROM_URI", key);
            intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(intent);
        }
    }

    /**
     * Returns false without a map, without a key, offline or when the key is not cached. Returns
     * true when no file path is recorded, in which case nothing changes, and otherwise true even
     * before the asynchronous delete completes.
     */
    public boolean deleteCache(final String key) {
        if (cacheMap == null ||
                key == null || key.length() <= 0 ||
                !ConnectivityUtils.isConnected() ||
                !cacheMap.isCached(key)) {
            return false;
        }

        final String filePath = cacheMap.getFilePath(key);

        if (filePath == null || filePath.length() <= 0) {
            return true;
        }

        // An existing file is deleted off the calling thread, and the map is updated only in the
        // callback on success. A file that is already gone just has its flags reset, with no
        // DELETED broadcast.
        if (new File(filePath).exists()) {
            FileDeleteTask deleteTask =
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                cacheMap.setCached(key, false);
                                cacheMap.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, filePath);
                            } else {
                                broadcastError(key, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
            deleteTask.execute(filePath);
        } else {
            cacheMap.setCached(key, false);
            cacheMap.setStatus(key, CacheItem.Status.READY);
        }

        return true;
    }

    /**
     * Falls back to CacheItem.empty() when there is no map, so callers get an item instead of
     * null.
     */
    public CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }

        return CacheItem.empty();
    }

    public boolean hasEntry(String key) {
        if (cacheMap != null) {
            return cacheMap.hasEntry(key);
        }

        return false;
    }

    public boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }

        return false;
    }

    public String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }

        return "";
    }

    // The path of a cache item's file, from its file name.
    public String getCachedFilePath(String fileName) {
        // When onDestroy has cleared cacheMap, the directory comes from AudioCacheMap.EMPTY.
        return new File((cacheMap != null ? cacheMap : AudioCacheMap.EMPTY).getDirectory(), fileName).getPath();
    }

    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this service, so bound clients call its
     * public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * The broadcast manager is obtained first because all four receivers register with it. The
     * notification channel exists before any startForeground call can use it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Guards against a missing map or the shared EMPTY map, so listeners are never attached to
        // EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
        }

        cacheMap.itemListener = statusListener;

        // Each receiver is created and registered only once. The null checks keep a second
        // onCreate on the same instance from registering twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first so late results cannot touch state that is being torn down.
     * saveIfChanged must run before cacheMap is set to null, since it saves that map.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            // The map may stay in the static registry after this service is gone. Detaching both
            // listeners stops it from calling back into the destroyed service.
            cacheMap.itemListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches start commands by action. START_NOT_STICKY means the system does not restart the
     * service by itself after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.FILENAME");

            // An empty or missing file name falls back to the current file's name.
            if ((fileName == null || fileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }

            // With ONLY_IF_CHANGED set, the save is skipped when nothing changed since the last
            // completed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.ONLY_IF_CHANGED", false);

            if (!onlyIfChanged || hasUnsavedChanges()) {
                save(fileName);
            }
        } else if (action.equals("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.FILENAME");

            if ((fileName == null || fileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }

            loadFile(fileName);
        } else if (action.equals("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.AudioCache.action.DOWNLOAD")) {
            // Starting the service with the DOWNLOAD action follows the same path as a bound
            // client calling download.
            download(intent.getStringExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra("com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again after all
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}
