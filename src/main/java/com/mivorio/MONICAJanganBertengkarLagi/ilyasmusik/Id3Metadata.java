/*
 * Copies the title, artist, album and year tags out of a MediaMetadataRetriever into plain fields.
 */
package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file; a tag the file lacks is null.
 */
public class Id3Metadata {
    public String title;
    public String artist;
    public String album;
    public String year;

    /**
     * The retriever must already have its data source set. Each extractMetadata call gives null
     * when its key is missing.
     */
    static Id3Metadata from(MediaMetadataRetriever retriever) {
        Id3Metadata metadata = new Id3Metadata();
        metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return metadata;
    }
}
