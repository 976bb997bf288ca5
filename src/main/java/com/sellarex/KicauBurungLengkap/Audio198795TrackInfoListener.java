/*
 * Callback that receives a TrackInfo lookup result, fills the track-info fields on audio from it
 * and from the captured item, and opens dialog 2. Artist, album and year come from the result when
 * it is present. The pending loader and item are cleared last, after the fields are set and just
 * before the dialog opens.
 */
package com.sellarex.KicauBurungLengkap;

final class Audio198795TrackInfoListener implements TrackInfoListener
{
    Audio198795TrackInfoListener(Audio198795 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    final Audio198795 audio;

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        // Removing dialog 2 means showDialog(2) below rebuilds it with the new fields instead of
        // showing a cached instance.
        audio.removeDialog(2);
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
        // Zero puts the rebuilt dialog's text back at the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // Clearing the loader and item marks the lookup as done before dialog 2 opens.
        audio.infoLoader = null; audio.pendingInfoItem = null;
        audio.showDialog(2);
    }

    final AudioItem item;
}
