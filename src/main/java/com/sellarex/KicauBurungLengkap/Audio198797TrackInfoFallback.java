/*
 * Runnable that shows dialog 2 for a single item without fetched metadata, removing dialogs 3 and
 * 2 first and then filling the fields on audio.
 */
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
        audio.removeDialog(2);
        // The pending task and item are cleared before any field is written.
        audio.trackInfoTask = null; audio.pendingTrackItem = null;
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        // Zero puts the rebuilt dialog back at the top of its text.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // Dialog 2 was removed above, so this builds it afresh from the values just set.
        audio.showDialog(2);
    }
}
