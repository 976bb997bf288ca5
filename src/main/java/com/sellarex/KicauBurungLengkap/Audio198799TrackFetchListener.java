/*
 * Relays a stream info download for one item to its Audio198799: a result goes to showTrackInfo
 * with the captured item, while selected failures only record the url.
 */
package com.sellarex.KicauBurungLengkap;

/**
 * Download callback bound to one activity and the item that was requested.
 */
final class Audio198799TrackFetchListener implements StreamInfoTask.FetchListener {
        Audio198799TrackFetchListener(Audio198799 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		final Audio198799 activity;
		final AudioItem item;

		@Override
		public final void onLoaded(TrackMetadata metadata) {
            // Uses the item captured at construction, so the result stays paired with the item it
            // was requested for.
            activity.showTrackInfo(item, metadata);
        }

		@Override
        public final void onError(String url, int code) {
            // Only codes -3 and -1 keep the returned string. All other error codes are ignored.
            if (code == StreamInfoTask.NOT_A_STATUS_PAGE || code == StreamInfoTask.NO_PAGE)
                activity.lastBadUrl = url;
        }
}
