package com.sellarex.KicauBurungLengkap;

final class Audio198800$18 implements Runnable {
    final Audio198800 this$0;
    final AudioItem val$track;

    Audio198800$18(Audio198800 audio, AudioItem item) {
        this$0 = audio;
        val$track = item;
    }

    /**
     * Shows the info dialog for the track with only its title and path. All tag fields are blank.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio198800.access$5300(this$0);
        Audio198800.access$5500(this$0);
        this$0.infoTitle = val$track.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoPath = val$track.path;
        Audio198800.access$5100(this$0);
        this$0.infoReady = true;
        this$0.showDialog(2);
    }
}
