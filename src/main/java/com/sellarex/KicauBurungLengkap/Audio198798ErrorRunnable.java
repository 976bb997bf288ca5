/*
 * Runnable used when track information cannot be fetched: it closes dialog 3 on audio and shows a
 * long toast with the unable_to_get_track_info message.
 */
package com.sellarex.KicauBurungLengkap;

import android.widget.Toast;

final class Audio198798ErrorRunnable implements Runnable {
    final Audio198798 audio;

    Audio198798ErrorRunnable(Audio198798 audio) {
        this.audio = audio;
    }

    public void run() {
        // Closes dialog 3 and shows a long toast instead of opening dialog 2.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
