package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

import android.widget.Toast;

/**
 * Closes the loading dialog, ends the wait for track info and shows a toast. The track-info
 * dialog is never opened here.
 */
final class Audio572759ErrorRunnable implements Runnable {

    final Audio572759 owner;

    Audio572759ErrorRunnable(Audio572759 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio572759.DIALOG_PREPARING);
        owner.hideLoadingTrackInfo();
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
