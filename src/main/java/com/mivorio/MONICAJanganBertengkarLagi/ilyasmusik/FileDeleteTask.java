/*
 * Deletes the given paths in the background and passes one combined result to an optional callback
 * afterwards.
 */
package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports, on the main thread, whether all of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A file already gone counts as deleted, and a failure does not stop the loop. For a
            // missing a, a deleted b and a stuck c, the result is false.
            success &= !file.exists() || file.delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onResult(success);
        }
    }
}
