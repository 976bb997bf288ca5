/*
 * Runnable that closes dialog 3 on audio and shows a long toast saying the track information could
 * not be fetched.
 */
package com.sellarex.KicauBurungLengkap;

import android.widget.Toast;

final class Audio198795ErrorRunnable implements Runnable
{

    Audio198795ErrorRunnable(Audio198795 audio) {
        this.audio = audio;
    }

    private final Audio198795 audio;

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
