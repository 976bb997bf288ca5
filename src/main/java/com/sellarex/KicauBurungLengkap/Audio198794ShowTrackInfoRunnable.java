/*
 * Runnable that opens dialog 2 for one item using only the item's own title and description, with
 * artist, album, year and shoutcast left blank, after clearing the owner's pending lookup.
 */
package com.sellarex.KicauBurungLengkap;

final class Audio198794ShowTrackInfoRunnable implements Runnable {
    final Audio198794 owner;
    final AudioItem item;

    Audio198794ShowTrackInfoRunnable(Audio198794 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback with no fetched info: only the item's title and description are shown.
        owner.removeDialog(3);
        // Removing dialog 2 makes the activity build it anew on showDialog, so it shows these
        // fields rather than a cached earlier instance.
        owner.removeDialog(2);
        // The state is reset before the fields are filled here.
        owner.trackInfoTask = null; owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Zero puts the rebuilt dialog back at the top of its text.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
