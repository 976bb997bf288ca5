package com.sellarex.KicauBurungLengkap;

final class Audio198795$17 implements TrackInfoListener
{
    Audio198795$17(Audio198795 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    final Audio198795 audio;

    @Override
    public final void trackInfoReceived(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        Audio198795.access$5300(audio);
        audio.trackInfoTitle = item.title;
        // With no info, artist, album and year are blank. Title and description always come from
        // the item, and shoutcast is always blank.
        if (info != null)
        {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio198795.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio198795.access$5500(audio);
        audio.showDialog(2);
    }

    final AudioItem item;
}
