/*
 * Fills the track info fields from a lookup result and the listing item, then shows dialog 2 after
 * closing dialogs 3 and 2 and clearing the pending lookup.
 */
package com.sellarex.KicauBurungLengkap;

final class Audio198793TrackInfoListener implements TrackInfoListener {
    final AudioItem item;
    final Audio198793 audio;

    Audio198793TrackInfoListener(Audio198793 parent, AudioItem listingItem) {
        audio = parent;
        item = listingItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Removing dialog 2 first makes the next showDialog build it anew with these fields.
        audio.removeDialog(3);
        audio.removeDialog(2);
        audio.trackInfoTitle = item.title;
        if(trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.infoTask = null; audio.pendingItem = null;
        audio.showDialog(2);
    }
}
