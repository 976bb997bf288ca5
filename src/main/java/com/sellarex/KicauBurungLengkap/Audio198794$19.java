package com.sellarex.KicauBurungLengkap;

import android.widget.Toast;

final class Audio198794$19 implements Runnable {
   final Audio198794 this$0;

   Audio198794$19(Audio198794 audio) {
      this.this$0 = audio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
