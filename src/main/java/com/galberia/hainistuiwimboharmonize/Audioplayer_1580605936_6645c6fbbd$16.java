package com.galberia.hainistuiwimboharmonize;

/**
 * Listener for a track lookup tied to one item; the result is passed on together with that item.
 */
final class Audioplayer_1580605936_6645c6fbbd$16 implements TrackMatcher.Listener {
    final AudioItem val$item;
    final Audioplayer_1580605936_6645c6fbbd this$0;

    Audioplayer_1580605936_6645c6fbbd$16(Audioplayer_1580605936_6645c6fbbd audioplayer, AudioItem audioitem) {
        this$0 = audioplayer;
        val$item = audioitem;
    }

    @Override
    public final void onMatch(ItemScore itemScore) {
        this$0.applyItemScore(val$item, itemScore);
    }

    @Override
    public final void onFailure(String mbid, int recoveryStrategy) {
        // Only strategies -3 and -1 keep the id in pendingMbid; every other value is ignored.
        if (recoveryStrategy == -3 || recoveryStrategy == -1) this$0.pendingMbid = mbid;
    }
}
