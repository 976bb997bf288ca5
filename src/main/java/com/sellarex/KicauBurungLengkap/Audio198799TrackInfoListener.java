/*
 * On a TrackInfo, or null, it writes the activity's trackInfo fields from the captured item and
 * the tags, clears the pending request and reopens dialog 2 in place of dialog 3.
 */
package com.sellarex.KicauBurungLengkap;

/**
 * Shows the track info dialog once info for the captured item arrives.
 */
final class Audio198799TrackInfoListener implements TrackInfoListener {
        Audio198799TrackInfoListener(Audio198799 activity, AudioItem audioitem) {
			this.activity = activity;
			this.item = audioitem;
		}

		final Audio198799 activity;
		final AudioItem item;
        
		@Override
        public final void onTrackInfo(TrackInfo trackinfo) {
            activity.removeDialog(3);
            // Removing dialog 2 before showDialog forces it to be rebuilt from the fields set
            // below rather than reused with stale text.
            activity.removeDialog(2);
            activity.trackInfoTitle = item.title;
            // A null result still opens the dialog, with empty strings, so the trackInfo fields
            // are never null.
            if(trackinfo != null) {
                activity.trackInfoArtist = trackinfo.artist;
                activity.trackInfoAlbum = trackinfo.album;
                activity.trackInfoYear = trackinfo.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            // Always cleared, so a value left over from an earlier item is not shown.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            // Clearing both the task and the pending item marks the request as finished.
            activity.trackInfoTask = null; activity.pendingInfoItem = null;
            // All fields must be set before this call, because the dialog reads them.
            activity.showDialog(2);
        }
}
