package com.galberia.hainistuiwimboharmonize;

import android.widget.Toast;

final class Audioplayer_1580605932_7bffe2a776$19 implements Runnable {
   final Audioplayer_1580605932_7bffe2a776 this$0;

   Audioplayer_1580605932_7bffe2a776$19(Audioplayer_1580605932_7bffe2a776 activity) {
      this.this$0 = activity;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
