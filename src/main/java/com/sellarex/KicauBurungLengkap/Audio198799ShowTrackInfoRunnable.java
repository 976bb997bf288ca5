/*
 * Opens dialog 2 for a captured item without fetched tags, after resetting the activity's shared
 * trackInfo fields and clearing its pending request.
 */
package com.sellarex.KicauBurungLengkap;

/**
 * Fallback that opens the track info dialog using only the item's own title and description.
 */
final class Audio198799ShowTrackInfoRunnable implements Runnable {

        Audio198799ShowTrackInfoRunnable(Audio198799 activity, AudioItem audioitem) {
			this.activity = activity;
			this.item = audioitem;
		}

		final Audio198799 activity;
		final AudioItem item;
		
		@Override
        public final void run() {
            activity.removeDialog(3);
            // Removing dialog 2 first makes showDialog build it afresh, so it reads the new fields
            // instead of showing the last track's text.
            activity.removeDialog(2);
            activity.trackInfoTask = null; activity.pendingInfoItem = null;
            activity.trackInfoTitle = item.title;
            // Empty strings rather than null, matching the no-info case in the listener.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            // Each new item starts scrolled to the top.
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
}
