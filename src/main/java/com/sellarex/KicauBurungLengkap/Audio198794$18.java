package com.sellarex.KicauBurungLengkap;

final class Audio198794$18 implements Runnable {
   final Audio198794 this$0;
   final AudioItem var$item;

   Audio198794$18(Audio198794 audio, AudioItem item) {
      this.this$0 = audio;
      this.var$item = item;
   }

   @Override
   public final void run() {
      // Fallback with no fetched info: only the item's title and description are shown.
      this.this$0.removeDialog(3);
      this.this$0.removeDialog(2);
      // The state is reset before the fields are filled here.
      this.this$0.trackInfoTask = null; this.this$0.pendingTrackItem = null;
      this.this$0.trackInfoTitle = this.var$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.var$item.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
