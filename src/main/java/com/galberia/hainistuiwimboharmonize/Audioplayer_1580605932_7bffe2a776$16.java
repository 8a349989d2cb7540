package com.galberia.hainistuiwimboharmonize;

/**
 * Forwards match results for the selected track to the activity.
 */
final class Audioplayer_1580605932_7bffe2a776$16 implements TrackMatcher.Listener {
   final AudioItem val$selectedTrack;
   final Audioplayer_1580605932_7bffe2a776 this$0;

   Audioplayer_1580605932_7bffe2a776$16(Audioplayer_1580605932_7bffe2a776 activity, AudioItem selectedTrack) {
      this.this$0 = activity;
      this.val$selectedTrack = selectedTrack;
   }

   @Override
   public final void onMatch(ItemScore itemScore) {
      this.this$0.applyItemScore(this.val$selectedTrack, itemScore);
   }

   @Override
   public final void onFailure(String mbid, int recoveryStrategy) {
      // Only strategies -3 and -1 keep the id in pendingMbid; any other value drops it.
      if(recoveryStrategy == -3 || recoveryStrategy == -1) {
         this.this$0.pendingMbid = mbid;
      }

   }
}
