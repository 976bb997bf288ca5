/*
 * Removes dialog 3 from Audio198796 and shows a long toast saying that track info could not be
 * fetched.
 */
package com.sellarex.KicauBurungLengkap;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio198796 outer;

	TrackInfoErrorRunnable(Audio198796 audio198796) {
		this.outer = audio198796;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
