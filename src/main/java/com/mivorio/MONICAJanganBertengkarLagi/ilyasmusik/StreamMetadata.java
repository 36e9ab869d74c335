/*
 * Holds the listener counts, bitrate and song title from a stream server's status page as plain
 * fields. One shared empty instance stands for no information.
 */
package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

/**
 * What a SHOUTcast-style server's status page says of its stream.
 */
public class StreamMetadata {
    /**
     * The same object comes back from every empty() call, so writing its public fields changes it
     * for all of them; == tells it apart.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    // Nonzero while the stream is up.
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";

    // The one object that stands for "no information".
    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
