/*
 * Fills Audio198796's track-info fields from a lookup for one item, using empty artist, album and
 * year when the result is null. It then clears the pending task and item, removes dialogs 3 and 2,
 * and shows dialog 2.
 */
package com.sellarex.KicauBurungLengkap;

final class TrackInfoCallback implements TrackInfoListener {
	final AudioItem item;
	final Audio198796 outer;

	TrackInfoCallback(Audio198796 audio198796, AudioItem item) {
		this.outer = audio198796;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.removeDialog(2);
		outer.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.infoTask = null; outer.pendingItem = null;
		outer.showDialog(2);
	}
}
