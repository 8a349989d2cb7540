package com.galberia.hainistuiwimboharmonize;

/**
 * Fills the tag fields from the lookup, then swaps dialog 3 for dialog 2.
 */
final class Audioplayer_1580605936_6645c6fbbd$17 implements TrackInfoListener {
    final AudioItem val$item;
    final Audioplayer_1580605936_6645c6fbbd this$0;

    Audioplayer_1580605936_6645c6fbbd$17(Audioplayer_1580605936_6645c6fbbd audioplayer, AudioItem audioitem) {
        this$0 = audioplayer;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this$0.removeDialog(3);
        this$0.closeTrackPopup();
        this$0.tagTitle = val$item.title;
        // A null info still opens the dialog, with artist, album and genre left blank.
        if (info != null) {
            this$0.tagArtist = info.artist;
            this$0.tagAlbum = info.album;
            this$0.tagGenre = info.genre;
        } else {
            this$0.tagArtist = "";
            this$0.tagAlbum = "";
            this$0.tagGenre = "";
        }
        // The comment field is always blank here, even when info is present.
        this$0.tagComment = "";
        this$0.tagPath = val$item.path;
        this$0.fillTagEditor();
        // Set before updateViews runs. In $18 the order is the other way round.
        this$0.tagDialogPending = true;
        this$0.updateViews();
        this$0.showDialog(2);
    }
}
