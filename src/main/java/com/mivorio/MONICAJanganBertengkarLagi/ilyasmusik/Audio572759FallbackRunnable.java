/*
 * Opens the track-info dialog for one item using only that item's title and description, after
 * closing the loading dialog and hiding the player.
 */
package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

final class Audio572759FallbackRunnable implements Runnable {
    final Audio572759 owner;
    final AudioItem item;

    Audio572759FallbackRunnable(Audio572759 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio572759.DIALOG_PREPARING);
        owner.hideLoadingTrackInfo();
        owner.hidePlayer();
        owner.trackInfoTitle = item.title;
        // The tag fields are blanked so that none of them keeps a value from an earlier item.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.populateTrackInfoList();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio572759.DIALOG_TRACK_INFO);
    }
}
