/*
 * Shows dialog 2 for one item using only its title and description, with blank artist, album, year
 * and Shoutcast fields. First it removes dialogs 3 and 2 and clears the pending task and item.
 */
package com.sellarex.KicauBurungLengkap;

final class TrackInfoFallback implements Runnable {
	final AudioItem item;
	final Audio198796 outer;

	TrackInfoFallback(Audio198796 audio198796, AudioItem item) {
		this.outer = audio198796;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.removeDialog(2);
		outer.infoTask = null; outer.pendingItem = null;
		outer.trackInfoTitle = this.item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
