/*
 * Downloads one URL per queued intent to a file or folder on a worker thread, holding a Wi-Fi lock
 * meanwhile, and reports each stage through local broadcasts that carry the request's own extras.
 * onHandleIntent reads the request, downloadFile fetches it with a ProgressReporter that the
 * fetcher calls back, and the outcome is broadcast as downloaded, cancelled or error. A cancel
 * intent is handled at once in onStartCommand on the main thread, where it sets the shared
 * volatile cancel flags that the worker and the reporter read. onCreate must run before any
 * broadcast, since it sets broadcastManager.
 */
package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Keys read from request intents and written to broadcasts; EXTRA_TIMESTAMP lets a cancel be
     * matched against the request it targets, and EXTRA_OVERWRITE is taken as true when absent.
     */
    public static final String ACTION_CANCEL = "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.FileDownloader.action.CANCEL";
    public static final String EXTRA_FROM_URI = "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.TIMESTAMP";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.ERROR_MESSAGE";

    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.extra.TOTAL_BYTES";


    /**
     * Actions of the local broadcasts; each one carries every extra of the request plus
     * EXTRA_FROM_URI and the extras of its own stage.
     */
    public static final String BROADCAST_PROGRESS = "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik.FileDownloader.broadcast.ERROR";

    /**
     * Bridges the fetcher to the broadcasts for one download: it keeps the total size, sends a
     * progress broadcast on each callback until cancelled, and derives the buffer size from the
     * total.
     */
    private final class ProgressReporter implements FileFetcher.TransferCallback{
        private String fromUri;
        private long totalBytes;
        // Starts cancelled when a cancel came before this reporter was made.
        volatile boolean cancelled = FileDownloader.this.cancelled;
        private Intent originalIntent;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }
        @Override
        public final void setTotalBytes(long bytes){
            totalBytes = bytes;
        }

        @Override
        public final boolean onProgress(long progressBytes){
            if (!cancelled)
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            // Hands the cancel flag back to the fetcher on every call, so a cancel set from the
            // main thread is seen at the next progress step.
            return cancelled;
        }

        @Override
        public final int getBufferSize(){
            // Example: a 100 MiB total gives 5 MiB; a 10 MiB total gives 0.5 MiB, so the 2 MiB
            // floor wins; an unknown total of 0 also yields 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2097152); // 5% of the total, at least 2 MiB
        }
    }

    /**
     * Written on the main thread and read by the worker thread, hence volatile; once set, nothing
     * in this class clears it again.
     */
    private volatile boolean cancelled;
    /**
     * URL and timestamp of the request being handled, which a cancel with a URL must match.
     */
    private volatile String currentUrl;
    private volatile long lastTimestamp;
    /**
     * Reporter of the latest download, kept so that a cancel can reach it mid-transfer; null until
     * the first download starts.
     */
    ProgressReporter progressListener;
    LocalBroadcastManager broadcastManager;

    /**
     * Returns the target file on success, or null on a missing argument or an I/O failure, the
     * latter after an error broadcast.
     */
    private File downloadFile(String fromUri, String toUri, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toUri == null) return null;
        File toFile = new File(toUri);
        // A folder target gets a file name guessed from the URL, so a URL ending in /song.mp3 is
        // saved as song.mp3 inside it.
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri,null,null);
            if (filename==null){
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile,filename);
        }
        // An existing file is returned without fetching, so the caller still sends a downloaded
        // broadcast for it.
        if (!overwrite && toFile.exists()) return toFile;
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ignored) {
                    ignored.printStackTrace();
                }
            }
            broadcastDownloading(fromUri, toFile.getAbsolutePath(), originalIntent);
            progressListener = new ProgressReporter(fromUri, new Intent(originalIntent));
            FileFetcher.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
            return toFile;
        } catch (IOException ex) {
            ex.printStackTrace();
            broadcastError(fromUri, ex.getMessage(),originalIntent);
        } finally {
            // Runs however the try block ends, so the lock is released after success, failure or
            // an exception.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras go in first so that the values put below replace any key of the same
        // name.
        if (originalIntent != null && originalIntent.getExtras() != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI,fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE,errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUrl,String toUrl, Intent originalIntent){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI,fromUrl);
        intent.putExtra(EXTRA_TO_PATH,toUrl);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUrl, long progress, long total, Intent originalIntent){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI,fromUrl);
        intent.putExtra(EXTRA_PROGRESS_BYTES,progress);
        intent.putExtra(EXTRA_TOTAL_BYTES,total);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI,fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUrl,String toUrl, Intent originalIntent){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI,fromUrl);
        intent.putExtra(EXTRA_TO_PATH,toUrl);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate(){
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks any running transfer as cancelled when the service is torn down, so the reporter stops
     * sending progress and returns the flag to the fetcher.
     */
    @Override
    public void onDestroy(){
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it is no download request.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // Kept in fields so that onStartCommand can match an incoming cancel against this request.
        currentUrl = intent.getStringExtra(EXTRA_FROM_URI);
        lastTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toUri = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overWrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (currentUrl != null && toUri != null) {
            File downloadFile = downloadFile(currentUrl, toUri, acceptHeader, unacceptableMimeTypes, overWrite, intent);
            // A cancel outranks success: a file that finished anyway is still reported as
            // cancelled, while a null result without a cancel sends nothing more, because
            // downloadFile already broadcast the error.
            if (cancelled){
                broadcastCancelled(currentUrl, intent);
            } else if (downloadFile != null){
                broadcastDownloaded(currentUrl, downloadFile.getAbsolutePath(), intent);
            }
        } else {
            // A missing URL or target path is reported as an error, and currentUrl may be null in
            // that broadcast.
            broadcastError(currentUrl, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null){
                if (action.equals(ACTION_CANCEL)) {
                    String fromUrl = intent.getStringExtra(EXTRA_FROM_URI);
                    long timestamp = intent.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0);
                    // A timestamp of 0 on either side skips the check; otherwise a cancel older
                    // than the running request is ignored, e.g. request 200 with cancel 150 is
                    // dropped, while cancel 200 applies.
                    boolean validTimestamp = (timestamp == 0 || lastTimestamp == 0 || timestamp >= lastTimestamp);
                    // && binds tighter than ||: a cancel without a URL stops whatever is running,
                    // while one with a URL must be non-empty, equal currentUrl and carry a valid
                    // timestamp.
                    if (fromUrl == null || fromUrl.length() > 0 && fromUrl.equals(currentUrl) && validTimestamp){
                        cancelled = true;
                        if (progressListener != null){
                            progressListener.cancelled = true;
                        }
                        broadcastCancelled(currentUrl, intent);
                        stopSelf();
                    }
                }
            }
        }
        // Every intent, cancels included, is passed on and queued for onHandleIntent, which skips
        // cancels.
        return super.onStartCommand(intent, flags, startId);
    }
}
