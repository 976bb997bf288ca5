/*
 * Runnable holding one Audio198800 for the case where track info fails; its dialog and toast calls
 * belong on that activity's UI thread.
 */
package com.sellarex.KicauBurungLengkap;

import android.widget.Toast;

final class Audio198800ErrorRunnable implements Runnable {
    final Audio198800 owner;

    Audio198800ErrorRunnable(Audio198800 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and reports the failure with a long toast instead of showing the info
        // dialog.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
