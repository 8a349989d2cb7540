package com.galberia.hainistuiwimboharmonize;

/**
 * Runnable that opens dialog 2 for the item with only its title and path filled in.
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
        this$0.closeTrackPopup();
        this$0.updateViews();
        // Blank values are assigned rather than left as they were, so details from an earlier item
        // do not carry over.
        this$0.tagTitle = val$item.title;
        this$0.tagArtist = "";
        this$0.tagAlbum = "";
        this$0.tagGenre = "";
        this$0.tagComment = "";
        this$0.tagPath = val$item.path;
        this$0.fillTagEditor();
        this$0.tagDialogPending = true;
        this$0.showDialog(2);
    }
}
