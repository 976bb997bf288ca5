package com.sellarex.KicauBurungLengkap;

final class Audio198794$17 implements TrackInfoListener {
   final Audio198794 this$0;
   final AudioItem var$item;

   Audio198794$17(Audio198794 audio, AudioItem item) {
      this.this$0 = audio;
      this.var$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is removed before dialog 2 is shown.
      this.this$0.removeDialog(3);
      this.this$0.removeDialog(2);
      this.this$0.trackInfoTitle = var$item.title;
      // A null trackInfo blanks artist, album and year. Title and description always come from the
      // item.
      if(trackInfo != null) {
         this.this$0.trackInfoArtist = trackInfo.artist;
         this.this$0.trackInfoAlbum = trackInfo.album;
         this.this$0.trackInfoYear = trackInfo.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.var$item.description;
      // onPrepareDialog shows these fields when dialog 2 is created afresh, scrolled to the top.
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      // Runs after the fields are set, unlike the Runnable fallback, which resets first.
      this.this$0.trackInfoTask = null; this.this$0.pendingTrackItem = null;
      this.this$0.showDialog(2);
   }
}
