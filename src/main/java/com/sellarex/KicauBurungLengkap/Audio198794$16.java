package com.sellarex.KicauBurungLengkap;

final class Audio198794$16 implements StreamInfoTask.FetchListener {
   final Audio198794 this$0;
   final AudioItem var$item;

   Audio198794$16(Audio198794 audio, AudioItem item) {
      this.this$0 = audio;
      this.var$item = item;
   }

   @Override
   public final void onLoaded(TrackMetadata result) {
      this.this$0.showTrackInfo(this.var$item, result);
   }

   @Override
   public final void onError(String html, int type) {
      // Only error types -3 and -1 keep the returned html; all other types are ignored.
      if (type == -3 || type == -1) {
         this.this$0.lastBadHtml = html;
      }

   }
}
