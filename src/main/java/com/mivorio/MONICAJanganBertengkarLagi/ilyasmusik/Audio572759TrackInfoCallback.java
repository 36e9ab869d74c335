/*
 * Passes the metadata fetch result for one item to its owner: metadata goes to showTrackInfo along
 * with the item. An error only stores the returned text on the owner.
 */
package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

final class Audio572759TrackInfoCallback implements MetadataFetchTask.Listener {
    final Audio572759 owner;
    final AudioItem item;

    Audio572759TrackInfoCallback(Audio572759 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataReceived(StreamMetadata info) {
        owner.showTrackInfo(item, info);
    }

    /**
     * Nothing is shown to the user here, and any other status code is ignored.
     */
    @Override
    public final void onError(String html, int statusCode) {
        // Only these two error codes keep the returned text
        if (statusCode == -3
                || statusCode == -1) {
            owner.lastBadHtml = html;
        }
    }
}
