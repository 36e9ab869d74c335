/*
 * Holds what the cache keeps for one track: a status shared by download and playback steps, where
 * the track's file lies, and where play stopped.
 */
package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

/**
 * What the cache knows about one track, by its URL.
 */
public class CacheItem {

    public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public Status status = Status.NONE;
    // True while a downloaded file stands for the track.
    public boolean cached;
    public String fileName;
    public String filePath;
    // The stored play position, in milliseconds.
    public int progress;

    // A fresh item with nothing known; each call gives a new one.
    public static CacheItem empty() {
        return new CacheItem();
    }
}
