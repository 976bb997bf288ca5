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
        this$0.removeDialog(2);
        this$0.trackInfoTitle = val$track.title;
        // A null result blanks artist, album and year so values from an earlier track are not
        // shown.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$track.description;
        this$0.trackInfoScrollY = 0;
        // Marked ready only after every field is set.
        this$0.showingTrackInfo = true;
        this$0.trackInfoTask = null; this$0.pendingInfoItem = null;
        this$0.showDialog(2);
    }
}
