/*
 * Failure path of a track info request, bound to one Audio198799; its dialog and toast calls need
 * the activity's UI thread.
 */
package com.sellarex.KicauBurungLengkap;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports that track info could not be fetched.
 */
final class Audio198799ErrorRunnable implements Runnable {
        Audio198799ErrorRunnable(Audio198799 activity) {
			this.activity = activity;
		}

		final Audio198799 activity;

		@Override
        public final void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
}
