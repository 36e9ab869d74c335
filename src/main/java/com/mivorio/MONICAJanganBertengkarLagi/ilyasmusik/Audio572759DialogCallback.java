/*
 * Takes the ID3 lookup result for one item and copies its tags onto the owner's track-info fields.
 * All of its output goes through the owner's fields and dialog methods.
 */
package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

/**
 * Handles the ID3 lookup for one item. It closes the loading dialog, fills the track-info fields
 * and opens the track-info dialog.
 */
final class Audio572759DialogCallback implements Id3MetadataCallback {
    final Audio572759 owner;
    final AudioItem item;

    Audio572759DialogCallback(Audio572759 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(Id3Metadata id3Metadata) {
        owner.removeDialog(Audio572759.DIALOG_PREPARING);
        owner.hideLoadingTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog. Artist, album and year are set to empty so that
        // none of them keeps a value from an earlier item.
        if (id3Metadata != null) {
            owner.trackInfoArtist = id3Metadata.artist;
            owner.trackInfoAlbum = id3Metadata.album;
            owner.trackInfoYear = id3Metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // This runs after every field above is set, so the list is built from this item's values.
        owner.populateTrackInfoList();
        owner.showingTrackInfo = true;
        owner.hidePlayer();
        owner.showDialog(Audio572759.DIALOG_TRACK_INFO);
    }
}
