package com.sellarex.KicauBurungLengkap;

/**
 * This shows dialog 2 with only the item's title and description. Artist, album, year and
 * shoutcast are cleared.
 */
final class Audio198797TrackInfoFallback implements Runnable {
    final Audio198797 audio;
    final AudioItem item;

    Audio198797TrackInfoFallback(Audio198797 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio198797.access$5300(audio);
        Audio198797.access$5500(audio);
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        Audio198797.access$5100(audio);
        audio.trackInfoShowing = true;
        audio.showDialog(2);
    }
}
