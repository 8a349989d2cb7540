package com.galberia.hainistuiwimboharmonize;

/**
 * Fills the details fields from the lookup, then swaps dialog 3 for dialog 2.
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
        Audioplayer_1580605936_6645c6fbbd.access$4900(this$0);
        this$0.detailsTitle = val$item.title;
        // A null info still opens the dialog, with artist, album and genre left blank.
        if (info != null) {
            this$0.detailsArtist = info.artist;
            this$0.detailsAlbum = info.album;
            this$0.detailsGenre = info.genre;
        } else {
            this$0.detailsArtist = "";
            this$0.detailsAlbum = "";
            this$0.detailsGenre = "";
        }
        // The comment field is always blank here, even when info is present.
        this$0.detailsComment = "";
        this$0.detailsLocation = val$item.location;
        Audioplayer_1580605936_6645c6fbbd.access$4700(this$0);
        // Set before access$5100 runs. In $18 the order is the other way round.
        this$0.showingDetails = true;
        Audioplayer_1580605936_6645c6fbbd.access$5100(this$0);
        this$0.showDialog(2);
    }
}
