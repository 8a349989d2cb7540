package com.galberia.hainistuiwimboharmonize;

final class Audioplayer_1580605932_7bffe2a776$18 implements Runnable {
   final AudioItem val$selectedTrack;
   final Audioplayer_1580605932_7bffe2a776 this$0;

   Audioplayer_1580605932_7bffe2a776$18(Audioplayer_1580605932_7bffe2a776 activity, AudioItem selectedTrack) {
      this.this$0 = activity;
      this.val$selectedTrack = selectedTrack;
   }

   @Override
   public final void run() {
      // Handles the no-info case: the editor opens with only the title and path filled in.
      this.this$0.removeDialog(3);
      this.this$0.closeTrackPopup();
      this.this$0.updateViews();
      // These fields must be set before fillTagEditor. updateViews runs before they change here,
      // unlike in the track-info listener.
      this.this$0.tagTitle = this.val$selectedTrack.title;
      this.this$0.tagArtist = "";
      this.this$0.tagAlbum = "";
      this.this$0.tagGenre = "";
      this.this$0.tagComment = "";
      this.this$0.tagPath = this.val$selectedTrack.path;
      this.this$0.fillTagEditor();
      this.this$0.tagDialogPending = true;
      this.this$0.showDialog(2);
   }
}
