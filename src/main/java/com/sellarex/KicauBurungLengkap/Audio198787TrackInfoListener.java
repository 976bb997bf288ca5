/*
 * Listener that turns the result of a track info load for one item into the owner's track info
 * dialog. onTrackInfo copies the title and description from the item and the artist, album and
 * year from the result. It then resets the stored scroll offset, clears the pending request and
 * shows dialog 2.
 */
package com.sellarex.KicauBurungLengkap;

final class Audio198787TrackInfoListener implements TrackInfoListener {
    final Audio198787 owner;
    final AudioItem item;

    Audio198787TrackInfoListener(Audio198787 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dismisses dialog 3 and pending callbacks first, then fills the fields that
        // onPrepareDialog reads before showing dialog 2.
        owner.removeDialog(3);
        owner.removeDialog(2);

        owner.trackInfoTitle = item.title;
        // With no track info, artist, album and year are blank. Title and description always come
        // from the item.
        if (trackInfo == null) {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        } else {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // Reset so the dialog for this result opens at the top rather than at an offset kept for
        // an earlier track.
        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = Boolean.TRUE;
        // Both are cleared before showDialog(2), so the finished request no longer counts as
        // pending on the owner.
        owner.infoTask = null; owner.pendingItem = null;
        owner.showDialog(2);
    }
}
