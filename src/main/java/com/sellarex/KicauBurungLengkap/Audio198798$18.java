package com.sellarex.KicauBurungLengkap;

final class DisplayTitleOnly implements Runnable {
    final AudioItem item;
    final Audio198798 audio;

    DisplayTitleOnly(Audio198798 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    public void run() {
        audio.removeDialog(3);
        Audio198798.access$5300(audio);
        // Same fields as DisplayTrackInfo with a null TrackInfo, but here access$5500 runs before
        // the fields are set rather than after.
        Audio198798.access$5500(audio);

        // Show just the title (and descr)
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        Audio198798.access$5100(audio);

        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
