package com.sellarex.KicauBurungLengkap;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio198797 audio;
    final AudioItem item;

    TrackInfoLoadedListener(Audio198797 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        Audio198797.access$5300(audio);
        audio.trackInfoTitle = this.item.title;

        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        // The shoutcast field is always cleared here.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;

        Audio198797.access$5100(audio);
        audio.trackInfoShowing = true;
        Audio198797.access$5500(audio);
        audio.showDialog(2);
    }
}
