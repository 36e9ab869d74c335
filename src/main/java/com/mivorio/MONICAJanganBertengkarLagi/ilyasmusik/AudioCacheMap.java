/*
 * Holds the per-URL cache state of one cache file (status, downloaded flag, file path, progress)
 * and turns it into JSON and back. Getters never create entries and give an empty item for unknown
 * keys, while setters create the entry on first write. Only setStatus notifies itemListener.
 * mergeFrom folds another map in and reports deleted duplicate files through deleteListener.
 * writeTo and readFrom are the pair the cache services use to move a map to and from its file.
 */
package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file, keyed by track URL. Status changes go to itemListener.
 */
public class AudioCacheMap {

    /**
     * Called after mergeFrom tried to delete a duplicate file, with the URL key, the file's path
     * and whether File.delete succeeded.
     */
    public interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    // A shared map that holds nothing; services replace it with their own before writing.
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Both listeners are public and may be null; every use checks for null first.
     */
    public DeleteListener deleteListener;
    public PendingBinding.CacheItemListener itemListener;
    /**
     * ConcurrentHashMap rejects null keys, so the setters need a non-null key.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Creates and stores an empty item on first use, so every setter writes to an item that is
     * kept in the map.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public boolean hasEntry(String key) {
        // A null key counts as absent instead of reaching the map, which would throw.
        return key != null && items.containsKey(key);
    }

    // The item for key, or an empty one that is not stored.
    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // Callers can read fields without a null check, but writes to the returned empty item are
        // not stored in this map.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.Status status) {
        entry(key).status = status;
        if (itemListener != null) {
            // Only status changes reach the listener; the cached flag, the path and the progress
            // change without notice.
            itemListener.onStatusChange(key, status);
        }
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    public void setCached(String key, boolean cached) {
        entry(key).cached = cached;
    }

    public String getFilePath(String key) {
        return getItem(key).filePath;
    }

    public void setFilePath(String key, String path) {
        CacheItem item = entry(key);
        item.filePath = path;
        // fileName keeps only the last part of the path, e.g. /a/b/song.mp3 gives song.mp3; a null
        // path clears both fields.
        item.fileName = path != null ? new File(path).getName() : null;
    }

    public void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    // The folder that downloads go to.
    public String getDirectory() {
        // The path is only built here; the folder is not created.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS), "ilyasmusik").getPath();
    }

    // A file in the folder named after the URL; the hash keeps equal names of other URLs apart.
    public String createFilePath(String key) {
        // The hash is printed as unsigned hex, e.g. a hash of 0x1a2b gives "1a2b_" followed by the
        // name URLUtil guesses, such as song.mp3 for a URL ending in song.mp3. A negative hash
        // gives eight hex digits. The key must not be null.
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), name).getPath();
    }

    /**
     * Takes in the other map's items. Where both hold a downloaded file for the same URL, this
     * map's file is kept and the other one is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Per key: absent here means take theirs; theirs downloaded and mine not means theirs
        // replaces mine; both downloaded at different paths means their file is deleted; any other
        // case keeps mine and drops theirs.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            CacheItem theirs = entry.getValue();
            if (mine == null || (!mine.cached && theirs.cached)) {
                // The other map's item object itself is stored, so both maps then refer to the
                // same item.
                items.put(entry.getKey(), theirs);
            } else if (theirs.cached && theirs.filePath != null && !theirs.filePath.equals(mine.filePath)) {
                // This branch is reached only when this map's item is also downloaded; a failed
                // delete is only reported, and the other item stays out of this map either way.
                boolean success = new File(theirs.filePath).delete();
                if (deleteListener != null) {
                    deleteListener.onDelete(entry.getKey(), theirs.filePath, success);
                }
            }
        }
    }

    /**
     * Each key becomes an object holding the status name, cached, filePath and progress. A null
     * filePath leaves that key out, because org.json's put removes a key whose value is null.
     */
    void writeTo(OutputStream out) throws IOException {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("status", item.status.name()).put("cached", item.cached)
                        .put("filePath", item.filePath).put("progress", item.progress));
            }
            // The caller owns the stream and closes it.
            out.write(json.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    static AudioCacheMap readFrom(InputStream in) throws IOException {
        // The whole stream is read into memory first, because JSONObject parses the complete text.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            // The loaded map starts without listeners.
            AudioCacheMap map = new AudioCacheMap(null);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject stored = json.getJSONObject(key);
                // Fields are set directly rather than through setStatus, so no listener is called
                // while loading.
                CacheItem item = map.entry(key);
                // An unknown status name makes valueOf throw IllegalArgumentException, which is
                // wrapped below.
                item.status = CacheItem.Status.valueOf(stored.getString("status"));
                item.cached = stored.getBoolean("cached");
                item.progress = stored.getInt("progress");
                // When filePath is absent, optString returns null, so both path and fileName stay
                // null.
                map.setFilePath(key, stored.optString("filePath", null));
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
