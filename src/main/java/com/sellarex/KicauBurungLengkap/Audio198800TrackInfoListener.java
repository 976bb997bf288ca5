/*
 * Track info callback for Audio198800: it rebuilds the info dialog's state in the owner's shared
 * fields from the captured item and the result, then marks the request done.
 */
package com.sellarex.KicauBurungLengkap;

final class Audio198800TrackInfoListener implements TrackInfoListener {
    final Audio198800 owner;
    final AudioItem item;

    Audio198800TrackInfoListener(Audio198800 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    /**
     * Fills the info fields from the track and its tags, then shows dialog 2 in place of dialog 3.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        // Removing dialog 2 as well makes showDialog build a new one that reads the fields below.
        owner.removeDialog(2);
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so values from an earlier track are not
        // shown.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        // Marked ready only after every field is set.
        owner.showingTrackInfo = true;
        // The request is over, so its task and item are both cleared before the dialog shows.
        owner.trackInfoTask = null; owner.pendingInfoItem = null;
        owner.showDialog(2);
    }
}
