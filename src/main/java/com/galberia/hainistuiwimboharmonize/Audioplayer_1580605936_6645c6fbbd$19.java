package com.galberia.hainistuiwimboharmonize;

import android.widget.Toast;

/**
 * Runnable that removes dialog 3 and shows a long toast instead of opening the details dialog.
 */
final class Audioplayer_1580605936_6645c6fbbd$19 implements Runnable {
    final Audioplayer_1580605936_6645c6fbbd this$0;

    Audioplayer_1580605936_6645c6fbbd$19(Audioplayer_1580605936_6645c6fbbd audioplayer) {
        this$0 = audioplayer;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
