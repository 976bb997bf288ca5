/*
 * Callback for track info that closes dialogs 3 and 2, copies the item's title and description
 * plus the artist, album and year into Audio198797, then reopens dialog 2.
 */
package com.sellarex.KicauBurungLengkap;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio198797 audio;
    final AudioItem item;

    TrackInfoLoadedListener(Audio198797 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.removeDialog(2);
        audio.trackInfoTitle = this.item.title;

        // A null result blanks the artist, album and year, so values from an earlier track are not
        // kept.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;

        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.trackInfoTask = null; audio.pendingTrackItem = null;
        audio.showDialog(2);
    }
}
