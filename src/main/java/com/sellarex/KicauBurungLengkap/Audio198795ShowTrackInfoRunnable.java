/*
 * Runnable that opens dialog 2 for one item with only its title and description, blanking artist,
 * album, year and shoutcast and clearing the pending lookup on audio first.
 */
package com.sellarex.KicauBurungLengkap;

final class Audio198795ShowTrackInfoRunnable implements Runnable
{
    Audio198795ShowTrackInfoRunnable(Audio198795 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    final Audio198795 audio;

    @Override
    public final void run() {
        // This sets the same fields as a null-info callback, but the pending lookup is cleared
        // before the fields are assigned.
        audio.removeDialog(3);
        // Removing dialog 2 makes the following showDialog(2) build it afresh from these fields.
        audio.removeDialog(2);
        audio.infoLoader = null; audio.pendingInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    /**
     * Fixed at construction, so the dialog always shows the item this runnable was created for.
     */
    final AudioItem item;
}
