/*
 * Receives a track-info lookup result for one AudioItem and copies the item's title and
 * description, plus the fetched artist, album and year, into the Audio198798 activity's fields. It
 * then shows dialog 2 in place of dialogs 2 and 3.
 */
package com.sellarex.KicauBurungLengkap;

final class Audio198798TrackInfoListener implements TrackInfoListener {
    final AudioItem item;
    final Audio198798 audio;

    Audio198798TrackInfoListener(Audio198798 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo ti) {
        // Dialog 2 is removed as well as the spinner, so showDialog builds it again from the
        // fields set below.
        audio.removeDialog(3);
        audio.removeDialog(2);

        audio.trackInfoTitle = item.title;
        // A null TrackInfo still opens dialog 2, with artist, album and year blank and the title
        // and description taken from the item.
        if (ti != null) {
            audio.trackInfoArtist = ti.artist;
            audio.trackInfoAlbum = ti.album;
            audio.trackInfoYear = ti.year;

        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        // Cleared for every item.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.trackInfoScrollY = 0;

        audio.showingTrackInfo = true;

        audio.infoTask = null; audio.pendingItem = null;
        audio.showDialog(2);
    }
}
