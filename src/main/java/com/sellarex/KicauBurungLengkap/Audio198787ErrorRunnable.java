/*
 * Runnable that, when run, removes dialog 3 from its owner activity and then shows a long toast
 * with the unable_to_get_track_info string.
 */
package com.sellarex.KicauBurungLengkap;

import android.widget.Toast;

final class Audio198787ErrorRunnable implements Runnable {
    final Audio198787 owner;

    Audio198787ErrorRunnable(Audio198787 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 before showing a long toast about the failure.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
