package com.sellarex.KicauBurungLengkap;

final class Audio198800$17 implements TrackInfoListener {
    final Audio198800 this$0;
    final AudioItem val$track;

    Audio198800$17(Audio198800 audio, AudioItem item) {
        this$0 = audio;
        val$track = item;
    }

    /**
     * Fills the info fields from the track and its tags, then shows dialog 2 in place of dialog 3.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        Audio198800.access$5300(this$0);
        this$0.infoTitle = val$track.title;
        // A null result blanks artist, album and genre so values from an earlier track are not
        // shown.
        if (trackinfo != null) {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoPath = val$track.path;
        Audio198800.access$5100(this$0);
        // Marked ready only after every field is set.
        this$0.infoReady = true;
        Audio198800.access$5500(this$0);
        this$0.showDialog(2);
    }
}
