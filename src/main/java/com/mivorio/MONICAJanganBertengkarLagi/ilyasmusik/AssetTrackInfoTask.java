/*
 * Reads the tags of one asset file in doInBackground and passes the result, or null on any
 * failure, to the callback in onPostExecute.
 */
package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, Id3Metadata> {
    private final Id3MetadataCallback callback;

    public AssetTrackInfoTask(Id3MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Id3Metadata doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is used; its offset and length select the asset's bytes
            // within the file the descriptor opens.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return Id3Metadata.from(retriever);
        } catch (RuntimeException e) {
            // A retriever failure, such as an unreadable format, yields null instead of ending the
            // task with an exception.
            e.printStackTrace();
            return null;
        } finally {
            try {
                // The retriever and the descriptor are both released whatever the outcome, so the
                // task owns the descriptor it is given.
                retriever.release();
                files[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Id3Metadata metadata) {
        // The callback must accept null, which doInBackground returns on failure.
        callback.onResult(metadata);
    }
}
