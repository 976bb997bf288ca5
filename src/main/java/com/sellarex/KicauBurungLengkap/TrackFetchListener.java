/*
 * Passes the result of a stream-info fetch for one item back to Audio198796. Metadata goes to
 * showTrackInfo; a NOT_A_STATUS_PAGE or NO_PAGE error records the URL in lastBadUrl, and other
 * errors are ignored.
 */
package com.sellarex.KicauBurungLengkap;

final class TrackFetchListener implements StreamInfoTask.FetchListener {
	final AudioItem item;
	final Audio198796 outer;

	TrackFetchListener(Audio198796 audio198796, AudioItem item) {
		this.outer = audio198796;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int error) {
		if ((error == StreamInfoTask.NOT_A_STATUS_PAGE) || (error == StreamInfoTask.NO_PAGE))
			this.outer.lastBadUrl = url;
	}
}
