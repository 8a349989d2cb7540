package com.galberia.hainistuiwimboharmonize;

/**
 * Listener for a track lookup tied to one item; the result is passed on together with that item.
 */
final class Audioplayer_1580605936_6645c6fbbd$16 implements TrackLookup.Listener {
    final AudioItem val$item;
    final Audioplayer_1580605936_6645c6fbbd this$0;

    Audioplayer_1580605936_6645c6fbbd$16(Audioplayer_1580605936_6645c6fbbd audioplayer, AudioItem audioitem) {
        this$0 = audioplayer;
        val$item = audioitem;
    }

    @Override
    public final void onResult(TrackLookupResult result) {
        Audioplayer_1580605936_6645c6fbbd.access$3200(this$0, val$item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 record the message; every other error code is ignored.
        if (code == -3 || code == -1) this$0.lastErrorMessage = message;
    }
}
