package com.sellarex.KicauBurungLengkap;

final class DisplayTrackInfo implements TrackInfoListener {
    final AudioItem item;
    final Audio198798 audio;

    DisplayTrackInfo(Audio198798 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo ti) {
        audio.removeDialog(3);
        Audio198798.access$5300(audio);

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

        Audio198798.access$5100(audio);

        audio.showingTrackInfo = true;

        Audio198798.access$5500(audio);
        audio.showDialog(2);
    }
}
