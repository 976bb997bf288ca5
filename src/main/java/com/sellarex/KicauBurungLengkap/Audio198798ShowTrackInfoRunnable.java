/*
 * Runnable that opens dialog 2 for one item using only its title and description. It removes
 * dialogs 3 and 2, clears the pending task and item on audio, blanks the other fields, and then
 * shows the dialog.
 */
package com.sellarex.KicauBurungLengkap;

final class Audio198798ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio198798 audio;

    Audio198798ShowTrackInfoRunnable(Audio198798 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    public void run() {
        audio.removeDialog(3);
        // Removing dialog 2 makes showDialog(2) below rebuild it from these fields rather than
        // reuse an older instance.
        audio.removeDialog(2);
        // Same fields as Audio198798TrackInfoListener with a null TrackInfo, but here the pending lookup is
        // cleared before the fields are set rather than after.
        audio.infoTask = null; audio.pendingItem = null;

        // Show just the title (and descr)
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // Zero puts the rebuilt dialog's text back at the top.
        audio.trackInfoScrollY = 0;

        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
