package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

import android.os.AsyncTask;

/**
 * A fetch of track information that the screens start from their progress dialog and cancel
 * with it. Results reach the callback on the main thread.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
