/*
 * Shows the track info dialog using only the listing item. It closes dialogs 3 and 2, clears the
 * pending lookup, fills in the title and description, blanks the other fields, resets the scroll
 * and shows dialog 2.
 */
package com.sellarex.KicauBurungLengkap;

final class Audio198793ShowInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio198793 audio;

    Audio198793ShowInfoRunnable(Audio198793 parent, AudioItem listingItem) {
        audio = parent;
        item = listingItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.removeDialog(2);
        audio.infoTask = null; audio.pendingItem = null;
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
}
