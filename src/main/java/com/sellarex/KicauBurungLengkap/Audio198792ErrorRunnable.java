/*
 * Closes dialog 3 on the owner, then shows a long toast saying the track info could not be
 * obtained.
 */
package com.sellarex.KicauBurungLengkap;

import android.widget.Toast;

final class Audio198792ErrorRunnable implements Runnable {
    final Audio198792 owner;

    Audio198792ErrorRunnable(Audio198792 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
