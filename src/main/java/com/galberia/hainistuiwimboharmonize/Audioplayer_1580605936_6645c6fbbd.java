/*
 * Connects the shared player activity to Audioplayer_1580605936_6645c6fbbd_PlaylistManager, whose
 * getPrefix gives the action prefix, and to the player_3 arrays listed as files, titles,
 * descriptions, track types. The four factory methods hand the base class per-lookup callbacks.
 * MatchListener forwards a score or keeps a retryable mbid, and TrackInfoHandler and NoTrackInfo
 * both fill the activity's tag fields and open DIALOG_TAG_EDITOR. TrackInfoFailure swaps the
 * looking-up dialog for a toast. Each callback keeps the activity and the item it was made for, so
 * a result always applies to that item.
 */
package com.galberia.hainistuiwimboharmonize;

import android.content.Intent;
import android.widget.Toast;

/**
 * Player screen 3: its playlist through Audioplayer_1580605936_6645c6fbbd_PlaylistManager.
 */
public class Audioplayer_1580605936_6645c6fbbd extends AudioPlayerActivity {
    @Override
    String getManagerPrefix() {
        return Audioplayer_1580605936_6645c6fbbd_PlaylistManager.getPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1580605936_6645c6fbbd_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1580605936_6645c6fbbd_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1580605936_6645c6fbbd_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    int[] getTrackArrays() {
        return new int[]{ R.array.player_3_files, R.array.player_3_titles,
                R.array.player_3_descriptions, R.array.player_3_track_types };
    }

    /**
     * Each call binds a new listener to the given item; the item is never re-read from the
     * activity later.
     */
    @Override
    TrackMatcher.Listener createMatchListener(AudioItem track) {
        return new MatchListener(this, track);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem track) {
        return new TrackInfoHandler(this, track);
    }

    @Override
    Runnable createNoTrackInfo(AudioItem track) {
        return new NoTrackInfo(this, track);
    }

    @Override
    Runnable createTrackInfoFailure() {
        return new TrackInfoFailure(this);
    }

    /**
     * Listener for a track lookup tied to one item; the result is passed on together with that item.
     */
    static final class MatchListener implements TrackMatcher.Listener {
        final AudioItem item;
        final Audioplayer_1580605936_6645c6fbbd activity;

        MatchListener(Audioplayer_1580605936_6645c6fbbd audioplayer, AudioItem audioitem) {
            activity = audioplayer;
            item = audioitem;
        }

        @Override
        public final void onMatch(ItemScore itemScore) {
            // The item the lookup was made for goes along with its score; this listener does no
            // filtering of its own, not even on ItemScore.isUsable.
            activity.applyItemScore(item, itemScore);
        }

        /**
         * A retryable failure overwrites any mbid already pending; other failures leave an earlier
         * pendingMbid in place.
         */
        @Override
        public final void onFailure(String mbid, int recoveryStrategy) {
            // Only TIMED_OUT and UNREACHABLE keep the id in pendingMbid; every other value is ignored.
            if (recoveryStrategy == TrackMatcher.TIMED_OUT || recoveryStrategy == TrackMatcher.UNREACHABLE) activity.pendingMbid = mbid;
        }
    }

    /**
     * Fills the tag fields from the lookup, then swaps the looking-up dialog for the tag editor.
     */
    static final class TrackInfoHandler implements TrackInfoListener {
        final AudioItem item;
        final Audioplayer_1580605936_6645c6fbbd activity;

        TrackInfoHandler(Audioplayer_1580605936_6645c6fbbd audioplayer, AudioItem audioitem) {
            activity = audioplayer;
            item = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // removeDialog rather than dismissDialog, so the looking-up dialog is discarded and
            // rebuilt fresh the next time it is shown.
            activity.removeDialog(DIALOG_LOOKING_UP);
            activity.closeTrackPopup();
            activity.tagTitle = item.title;
            // A null info still opens the dialog, with artist, album and genre left blank.
            if (info != null) {
                activity.tagArtist = info.artist;
                activity.tagAlbum = info.album;
                activity.tagGenre = info.genre;
            } else {
                activity.tagArtist = "";
                activity.tagAlbum = "";
                activity.tagGenre = "";
            }
            // The comment field is always blank here, even when info is present.
            activity.tagComment = "";
            // tagPath and tagTitle come from the item, never from info, so the editor is tied to
            // the item the lookup was made for.
            activity.tagPath = item.path;
            activity.fillTagEditor();
            // Set before updateViews runs. In NoTrackInfo the order is the other way round.
            activity.tagDialogPending = true;
            activity.updateViews();
            // Shown last, once fillTagEditor has loaded every tag field and the views are
            // refreshed.
            activity.showDialog(DIALOG_TAG_EDITOR);
        }
    }

    /**
     * Runnable that opens the tag editor for the item with only its title and path filled in.
     */
    static final class NoTrackInfo implements Runnable {
        final AudioItem item;
        final Audioplayer_1580605936_6645c6fbbd activity;

        NoTrackInfo(Audioplayer_1580605936_6645c6fbbd audioplayer, AudioItem audioitem) {
            activity = audioplayer;
            item = audioitem;
        }

        @Override
        public final void run() {
            activity.removeDialog(DIALOG_LOOKING_UP);
            activity.closeTrackPopup();
            activity.updateViews();
            // Blank values are assigned rather than left as they were, so details from an earlier item
            // do not carry over.
            activity.tagTitle = item.title;
            activity.tagArtist = "";
            activity.tagAlbum = "";
            activity.tagGenre = "";
            activity.tagComment = "";
            activity.tagPath = item.path;
            // fillTagEditor reads the six fields just assigned, so it must stay after them.
            activity.fillTagEditor();
            activity.tagDialogPending = true;
            activity.showDialog(DIALOG_TAG_EDITOR);
        }
    }

    /**
     * Runnable that removes the looking-up dialog and shows a long toast instead of opening the
     * details dialog.
     */
    static final class TrackInfoFailure implements Runnable {
        /**
         * Holds no item, because nothing item-specific is done on failure.
         */
        final Audioplayer_1580605936_6645c6fbbd activity;

        TrackInfoFailure(Audioplayer_1580605936_6645c6fbbd audioplayer) {
            activity = audioplayer;
        }

        @Override
        public final void run() {
            // closeTrackPopup is not called on this path, so a track popup open at the time stays
            // open; only the looking-up dialog goes.
            activity.removeDialog(DIALOG_LOOKING_UP);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
