package com.sellarex.KicauBurungLengkap;

import android.widget.Toast;

final class Audio198795$19 implements Runnable
{

    Audio198795$19(Audio198795 audio) {
        this.audio = audio;
    }

    private final Audio198795 audio;

    @Override
    public final void run() {
        audio.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
