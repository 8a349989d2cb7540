package com.galberia.hainistuiwimboharmonize;

final class Audioplayer_1580605932_7bffe2a776$17 implements TrackInfoListener {
   final AudioItem val$selectedTrack;
   final Audioplayer_1580605932_7bffe2a776 this$0;

   Audioplayer_1580605932_7bffe2a776$17(Audioplayer_1580605932_7bffe2a776 activity, AudioItem selectedTrack) {
      this.this$0 = activity;
      this.val$selectedTrack = selectedTrack;
   }

   @Override
   public final void onTrackInfo(TrackInfo track) {
      // Dialog 3 is closed before dialog 2 opens.
      this.this$0.removeDialog(3);
      this.this$0.closeTrackPopup();
      this.this$0.tagTitle = this.val$selectedTrack.title;
      // A null track clears artist, album and genre, so the editor never shows values left from
      // another track.
      if(track != null) {
         this.this$0.tagArtist = track.artist;
         this.this$0.tagAlbum = track.album;
         this.this$0.tagGenre = track.genre;
      } else {
         this.this$0.tagArtist = "";
         this.this$0.tagAlbum = "";
         this.this$0.tagGenre = "";
      }

      this.this$0.tagComment = "";
      // All tag fields are set before fillTagEditor reads them.
      this.this$0.tagPath = this.val$selectedTrack.path;
      this.this$0.fillTagEditor();
      this.this$0.tagDialogPending = true;
      this.this$0.updateViews();
      this.this$0.showDialog(2);
   }
}
