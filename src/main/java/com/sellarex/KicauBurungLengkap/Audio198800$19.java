package com.sellarex.KicauBurungLengkap;

import android.widget.Toast;

final class Audio198800$19 implements Runnable {
    final Audio198800 this$0;

    Audio198800$19(Audio198800 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and reports the failure with a long toast instead of showing the info
        // dialog.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
