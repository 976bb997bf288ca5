/*
 * Fallback for Audio198800 that resets its shared trackInfo fields and opens dialog 2 with only
 * the item's own text.
 */
package com.sellarex.KicauBurungLengkap;

final class Audio198800ShowTrackInfoRunnable implements Runnable {
    final Audio198800 owner;
    final AudioItem item;

    Audio198800ShowTrackInfoRunnable(Audio198800 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    /**
     * Shows the info dialog for the track with only its title and path. All tag fields are blank.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dropping dialog 2 first makes showDialog create it again, so it reads the fields set
        // below.
        owner.removeDialog(2);
        // After this no info request counts as pending.
        owner.trackInfoTask = null; owner.pendingInfoItem = null;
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
