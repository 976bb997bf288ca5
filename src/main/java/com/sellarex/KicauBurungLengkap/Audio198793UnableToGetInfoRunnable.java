/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.sellarex.KicauBurungLengkap;

import android.widget.Toast;

final class Audio198793UnableToGetInfoRunnable implements Runnable {
    final Audio198793 audio;

    Audio198793UnableToGetInfoRunnable(Audio198793 parent) {
        audio = parent;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
