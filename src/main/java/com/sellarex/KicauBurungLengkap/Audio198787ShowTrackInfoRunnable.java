/*
 * Runnable that ends a track info request for one item without any fetched data. It removes
 * dialogs 3 and 2, clears the owner's task and pending item, and fills the track info fields from
 * the item's title and description only. It then shows dialog 2.
 */
package com.sellarex.KicauBurungLengkap;

final class Audio198787ShowTrackInfoRunnable implements Runnable {
    final Audio198787 owner;
    final AudioItem item;

    Audio198787ShowTrackInfoRunnable(Audio198787 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the item's own title and description with the other fields blank, after cancelling
        // the pending track info request.
        owner.removeDialog(3);
        // Removing dialog 2 first makes the showDialog(2) call below build the dialog again
        // instead of reusing an earlier instance.
        owner.removeDialog(2);
        owner.infoTask = null; owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
