package com.sellarex.KicauBurungLengkap;

final class Audio198795$18 implements Runnable
{
    Audio198795$18(Audio198795 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    final Audio198795 audio;

    @Override
    public final void run() {
        // This sets the same fields as a null-info callback, but access$5500 runs before the
        // fields are assigned.
        audio.removeDialog(3);
        Audio198795.access$5300(audio);
        Audio198795.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio198795.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final AudioItem item;
}
