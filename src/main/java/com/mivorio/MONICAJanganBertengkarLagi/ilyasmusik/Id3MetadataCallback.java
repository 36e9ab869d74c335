/*
 * Hands a tag-reading result to its caller in a single call.
 */
package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

/**
 * Receives a file's tags, or null when they could not be read.
 */
public interface Id3MetadataCallback {
    void onResult(Id3Metadata id3Metadata);
}
