package com.galberia.hainistuiwimboharmonize;

/**
 * Runnable that opens dialog 2 for the item with only its title and location filled in.
 */
final class Audioplayer_1580605936_6645c6fbbd$18 implements Runnable {
    final AudioItem val$item;
    final Audioplayer_1580605936_6645c6fbbd this$0;

    Audioplayer_1580605936_6645c6fbbd$18(Audioplayer_1580605936_6645c6fbbd audioplayer, AudioItem audioitem) {
        this$0 = audioplayer;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audioplayer_1580605936_6645c6fbbd.access$4900(this$0);
        Audioplayer_1580605936_6645c6fbbd.access$5100(this$0);
        // Blank values are assigned rather than left as they were, so details from an earlier item
        // do not carry over.
        this$0.detailsTitle = val$item.title;
        this$0.detailsArtist = "";
        this$0.detailsAlbum = "";
        this$0.detailsGenre = "";
        this$0.detailsComment = "";
        this$0.detailsLocation = val$item.location;
        Audioplayer_1580605936_6645c6fbbd.access$4700(this$0);
        this$0.showingDetails = true;
        this$0.showDialog(2);
    }
}
