/*
 * Drives the download cache from an Audio572759 screen through its context-menu actions. It checks
 * each CacheItem's status and cached flag, the files on disk, the download notification and the
 * saved audio_cache.dat. open gives each test fresh Services and reads WEB_SONG's url once;
 * replaceTrack changes both the track and the url that item() looks up. Tests about restarts close
 * the screen and build new Services, so only what was written to disk carries over.
 */
package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The download cache through the screen's context menu and AudioCacheService.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String DOWNLOADER = "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.FileDownloader.broadcast.";
    /**
     * The playlist row used for downloads; its URL ends in episode1.mp3, as
     * aDownloadIntoAFolderIsNamedAfterItsUrl shows.
     */
    private static final int WEB_SONG = 2;
    private Services services;
    private Screen screen;
    private String url;

    @Before
    public void open() throws Exception {
        services = new Services();
        screen = new Screen(services, Audio572759.class);
        url = screen.playlist().getItemUrl(WEB_SONG);
    }

    /**
     * Looks up the current url field, so it follows replaceTrack and the reassignments of url.
     */
    private CacheItem item() {
        return services.cache.getItem(url);
    }

    @Test
    public void downloadKeepsTheFileAndShowsProgressUntilDone() {
        NotificationManager notifications = (NotificationManager) services.app.getSystemService(Context.NOTIFICATION_SERVICE);
        final List<Notification> shown = new ArrayList<>();
        IntentFilter progress = new IntentFilter(DOWNLOADER + "PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        // A copy of the notification is taken at each progress broadcast, because the notification
        // is gone by the time select returns.
        LocalBroadcastManager.getInstance(services.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, progress);

        assertTrue(screen.select(WEB_SONG, PlaylistAdapter.DOWNLOAD));
        assertEquals(CacheItem.Status.DOWNLOADED, item().status);
        assertTrue(item().cached);
        File file = new File(services.cache.getFilePath(url));
        assertEquals(new File(services.cache.cacheMap.getDirectory()), file.getParentFile());
        assertTrue(file.length() > 10000);
        // The first progress notification already shows the file name and the full length, so
        // progress is counted in bytes.
        assertEquals(file.getName(), shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals((int) file.length(), shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS));
        assertNull("the notification goes once done", shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void aWebPageInsteadOfAudioIsRefused() {
        // replaceTrack also moves item() to this URL, so the asserts below read the new entry.
        replaceTrack(Services.HOST + "/portal/song.mp3");
        screen.select(WEB_SONG, PlaylistAdapter.DOWNLOAD);
        assertEquals(CacheItem.Status.ERROR, item().status);
        assertFalse(item().cached);
    }

    @Test
    public void aRepeatDownloadLeavesTheNextDownloadToEndTheNotificationAndSaveTheCache() {
        NotificationManager notifications = (NotificationManager) services.app.getSystemService(Context.NOTIFICATION_SERVICE);
        screen.select(WEB_SONG, PlaylistAdapter.DOWNLOAD);
        // The same URL is downloaded twice before a different track, to check what the later
        // download still does after a repeat.
        screen.select(WEB_SONG, PlaylistAdapter.DOWNLOAD);
        File saved = services.app.getFileStreamPath("audio_cache.dat");
        // Deleted so that its reappearance proves the third download saved the cache again.
        assertTrue(saved.delete());
        AudioItem other = screen.playlist().getItem(1);
        // Turned into a URL track at another address, so the third download is a separate
        // transfer.
        other.url = Services.HOST + "/audio/other.mp3";
        other.type = AudioItem.Type.URL;
        screen.select(1, PlaylistAdapter.DOWNLOAD);
        assertTrue(services.cache.isCached(other.url));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        assertTrue(saved.exists());
    }

    // Puts a track of the given URL in the web song's place.
    private void replaceTrack(String newUrl) {
        Playlist list = screen.playlist();
        url = newUrl;
        list.getItem(WEB_SONG).url = newUrl;
    }

    @Test
    public void cancellingDuringATransferLeavesNothingCached() throws Exception {
        replaceTrack(Services.HOST + "/audio/slow.mp3");
        // Calls onContextItemSelected directly instead of select, so the download is only queued
        // and the test can run it on its own thread.
        screen.activity.onContextItemSelected(screen.contextItem(WEB_SONG, PlaylistAdapter.DOWNLOAD));
        final Intent download = shadowOf(services.app).getNextStartedService();
        services.service(FileDownloader.class);
        Thread transfer = new Thread(() -> services.deliver(download));
        transfer.start();
        // Polls for up to 10 seconds until the entry reads DOWNLOADING, sleeping 10 ms and calling
        // Services.idle each turn.
        for (long end = System.currentTimeMillis() + 10000; item().status != CacheItem.Status.DOWNLOADING
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            Services.idle();
        }
        // Cancelled while the slow transfer is still running on the other thread.
        assertTrue(screen.select(WEB_SONG, PlaylistAdapter.CANCEL_DOWNLOAD));
        // Waits at most 10 seconds for the transfer thread to end before checking the result.
        transfer.join(10000);
        services.run();
        assertEquals(CacheItem.Status.CANCELLED, item().status);
        assertFalse(item().cached);
        assertFalse(new File(services.cache.getFilePath(url)).exists());
    }

    @Test
    public void aDownloadIntoAFolderIsNamedAfterItsUrl() {
        File folder = services.app.getCacheDir();
        // Sent straight to FileDownloader with a folder as the target path, so the file name must
        // come from the URL's last segment.
        services.deliver(new Intent(services.app, FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI, url)
                .putExtra(FileDownloader.EXTRA_TO_PATH, folder.getAbsolutePath()));
        assertTrue(new File(folder, "episode1.mp3").length() > 10000);
    }

    @Test
    public void deletingADownloadRemovesItsFile() {
        screen.select(WEB_SONG, PlaylistAdapter.DOWNLOAD);
        File file = new File(services.cache.getFilePath(url));
        assertTrue(file.exists());
        assertTrue(screen.select(WEB_SONG, PlaylistAdapter.DELETE_DOWNLOAD));
        Services.idle();
        assertFalse(file.exists());
        // Deleting sets the entry back to READY rather than removing it.
        assertEquals(CacheItem.Status.READY, item().status);
        assertFalse(item().cached);
    }

    @Test
    public void theCacheIsSavedAndLoadedOnTheNextStart() throws Exception {
        screen.select(WEB_SONG, PlaylistAdapter.DOWNLOAD);
        assertTrue(services.app.getFileStreamPath("audio_cache.dat").exists());
        // Closing the screen and building new Services means item() below reads the cache loaded
        // back from audio_cache.dat.
        screen.close();

        services = new Services();
        screen = new Screen(services, Audio572759.class);
        assertTrue(item().cached);
        assertEquals(CacheItem.Status.DOWNLOADED, item().status);
    }

    @Test
    public void aScreensOwnCacheFileIsMergedOnce() throws Exception {
        screen.close();
        // As on the first start of an app that finds the file of an older version
        services.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).edit().clear().commit();
        AudioCacheMap own = new AudioCacheMap(null);
        own.setStatus(Services.HOST + "/audio/old.mp3", CacheItem.Status.READY);
        own.setProgress(Services.HOST + "/audio/old.mp3", 1234);
        // Written under the screen's own file name, which the next start must merge and then
        // delete.
        try (FileOutputStream out = services.app.openFileOutput("Audio572759_cache.dat", Context.MODE_PRIVATE)) {
            own.writeTo(out);
        }
        services = new Services();
        screen = new Screen(services, Audio572759.class);
        assertEquals(1234, services.cache.getItem(Services.HOST + "/audio/old.mp3").progress);
        assertFalse(services.app.getFileStreamPath("Audio572759_cache.dat").exists());
        screen.close();

        // The file is already deleted at this point, and a second merge is tried directly.
        services.cache.loadAndMerge("Audio572759_cache.dat");
        assertNull("marked not found, it is not asked for again", shadowOf(services.app).getNextStartedService());
    }

    @Test
    public void rewindResetsTheStoredPosition() {
        screen.tap(WEB_SONG);
        // The progress is set after the tap, so REWIND has a nonzero value, 5000, to reset.
        services.cache.setProgress(url, 5000);
        assertTrue(screen.select(WEB_SONG, PlaylistAdapter.REWIND));
        assertEquals(0, item().progress);
        assertEquals(0, services.audio.getPosition());
    }

    @Test
    public void aCachedMarkWhoseFileIsGoneIsCleared() throws Exception {
        screen.close();
        services = new Services();
        // Before any screen opens, an entry is marked cached with a file path that does not exist,
        // so opening the screen must notice the missing file.
        services.cache.setCurrentFile("audio_cache.dat");
        services.run();
        services.cache.setCached(url, true);
        services.cache.cacheMap.setFilePath(url, "/nowhere/song.mp3");
        screen = new Screen(services, Audio572759.class);
        assertFalse(services.cache.isCached(url));
    }

    @Test
    public void audio572757ClearsTheMarkOfADeletedFileWhenOpenedAgain() {
        screen.close();
        screen = new Screen(services, Audio572757.class);
        // Row 1 of Audio572757 is used here, and url is reassigned so that item() and getFilePath
        // follow it.
        url = screen.playlist().getItemUrl(1);
        screen.select(1, PlaylistAdapter.DOWNLOAD);
        // The file is removed without the cache knowing, so reopening the screen must clear the
        // cached mark.
        assertTrue(new File(services.cache.getFilePath(url)).delete());
        screen.close();
        screen = new Screen(services, Audio572757.class);
        assertFalse(services.cache.isCached(url));
    }
}
