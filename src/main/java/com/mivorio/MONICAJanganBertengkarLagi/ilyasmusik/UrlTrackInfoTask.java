/*
 * Reads a web file's tags with MediaMetadataRetriever on the background thread, converts them to
 * Id3Metadata, and passes the result to the callback on the main thread. Only the first URL given
 * to execute is used.
 */
package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file on the web.
 */
public class UrlTrackInfoTask extends TrackInfoTask<String, Id3Metadata> {
    private final Id3MetadataCallback callback;

    public UrlTrackInfoTask(Id3MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Id3Metadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map sends no extra request headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return Id3Metadata.from(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // The retriever is released on every path; the catch is there because release
                // declares IOException.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Id3Metadata metadata) {
        callback.onResult(metadata);
    }
}
