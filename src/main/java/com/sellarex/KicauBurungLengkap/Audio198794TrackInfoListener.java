/*
 * Callback that fills the owner's track-info fields from a TrackInfo lookup and opens dialog 2.
 * Title and description always come from the item captured at construction, while artist, album
 * and year come from the lookup result when there is one. The owner's pending task and item are
 * cleared only after every field is written, just before dialog 2 is shown.
 */
package com.sellarex.KicauBurungLengkap;

final class Audio198794TrackInfoListener implements TrackInfoListener {
    final Audio198794 owner;
    final AudioItem item;

    Audio198794TrackInfoListener(Audio198794 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        // Discarding dialog 2 here means showDialog(2) below rebuilds it from the new fields
        // instead of reusing an older instance.
        owner.removeDialog(2);
        owner.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year. Title and description always come from the
        // item.
        if(trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // Shoutcast is blank on both paths, whether or not a result arrived.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // onPrepareDialog shows these fields when dialog 2 is created afresh, scrolled to the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // Runs after the fields are set, unlike the Runnable fallback, which resets first.
        owner.trackInfoTask = null; owner.pendingTrackItem = null;
        owner.showDialog(2);
    }
}
