/*
 * Runnable that closes dialog 3 on the owner and tells the user, with a long toast, that track
 * information could not be fetched.
 */
package com.sellarex.KicauBurungLengkap;

import android.widget.Toast;

final class Audio198794ErrorRunnable implements Runnable {
    final Audio198794 owner;

    Audio198794ErrorRunnable(Audio198794 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
