/*
 * Ties the shared player activity to Audioplayer_1580605932_7bffe2a776_PlaylistManager and the
 * player_2 arrays, and supplies the callbacks for track lookups. Each factory method builds a
 * small static callback that keeps the activity and, where needed, the track the lookup was
 * started for. Results therefore land on that track and not on whatever is selected later. Match
 * results go to applyItemScore or, on a retryable failure, into pendingMbid. Track-info results
 * fill the tag fields, call fillTagEditor and show DIALOG_TAG_EDITOR, while a failure only removes
 * the looking-up dialog and shows a toast.
 */
package com.galberia.hainistuiwimboharmonize;

import android.content.Intent;
import android.widget.Toast;

/**
 * Player screen 2: its playlist through Audioplayer_1580605932_7bffe2a776_PlaylistManager.
 */
public class Audioplayer_1580605932_7bffe2a776 extends AudioPlayerActivity {
    @Override
    String getManagerPrefix() {
        return Audioplayer_1580605932_7bffe2a776_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1580605932_7bffe2a776_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1580605932_7bffe2a776_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1580605932_7bffe2a776_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    int[] getTrackArrays() {
        return new int[]{ R.array.player_2_files, R.array.player_2_titles,
                R.array.player_2_descriptions, R.array.player_2_track_types };
    }

    /**
     * A new listener is made on every call and bound to the given track, so each lookup reports
     * for its own track.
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
     * Forwards match results for the selected track to the activity.
     */
    static final class MatchListener implements TrackMatcher.Listener {
        /**
         * The track captured when the lookup began; onMatch passes this, not the activity's
         * current selection, to applyItemScore.
         */
        final AudioItem selectedTrack;
        final Audioplayer_1580605932_7bffe2a776 activity;

        MatchListener(Audioplayer_1580605932_7bffe2a776 activity, AudioItem selectedTrack) {
            this.activity = activity;
            this.selectedTrack = selectedTrack;
        }

        @Override
        public final void onMatch(ItemScore itemScore) {
            this.activity.applyItemScore(this.selectedTrack, itemScore);
        }

        /**
         * recoveryStrategy is compared only with TrackMatcher.TIMED_OUT and UNREACHABLE; other
         * failures do not clear a pendingMbid that was set earlier.
         */
        @Override
        public final void onFailure(String mbid, int recoveryStrategy) {
            // Only TIMED_OUT and UNREACHABLE keep the id in pendingMbid; any other value drops it.
            if(recoveryStrategy == TrackMatcher.TIMED_OUT || recoveryStrategy == TrackMatcher.UNREACHABLE) {
                this.activity.pendingMbid = mbid;
            }

        }
    }

    /**
     * Opens the tag editor from a completed lookup; it is the only callback here that copies
     * artist, album and genre from a TrackInfo.
     */
    static final class TrackInfoHandler implements TrackInfoListener {
        final AudioItem selectedTrack;
        final Audioplayer_1580605932_7bffe2a776 activity;

        TrackInfoHandler(Audioplayer_1580605932_7bffe2a776 activity, AudioItem selectedTrack) {
            this.activity = activity;
            this.selectedTrack = selectedTrack;
        }

        @Override
        public final void onTrackInfo(TrackInfo track) {
            // The looking-up dialog is closed before the tag editor opens.
            this.activity.removeDialog(DIALOG_LOOKING_UP);
            this.activity.closeTrackPopup();
            this.activity.tagTitle = this.selectedTrack.title;
            // A null track clears artist, album and genre, so the editor never shows values left from
            // another track.
            if(track != null) {
                this.activity.tagArtist = track.artist;
                this.activity.tagAlbum = track.album;
                this.activity.tagGenre = track.genre;
            } else {
                this.activity.tagArtist = "";
                this.activity.tagAlbum = "";
                this.activity.tagGenre = "";
            }

            // The comment is blanked on both branches; nothing from the lookup fills it.
            this.activity.tagComment = "";
            // All tag fields are set before fillTagEditor reads them.
            this.activity.tagPath = this.selectedTrack.path;
            this.activity.fillTagEditor();
            // The flag is set before updateViews, so updateViews runs with tagDialogPending
            // already true.
            this.activity.tagDialogPending = true;
            this.activity.updateViews();
            this.activity.showDialog(DIALOG_TAG_EDITOR);
        }
    }

    /**
     * Built per track by createNoTrackInfo and never reads a TrackInfo. Its result matches
     * TrackInfoHandler given null, except that updateViews runs before the tag fields and flag
     * change.
     */
    static final class NoTrackInfo implements Runnable {
        final AudioItem selectedTrack;
        final Audioplayer_1580605932_7bffe2a776 activity;

        NoTrackInfo(Audioplayer_1580605932_7bffe2a776 activity, AudioItem selectedTrack) {
            this.activity = activity;
            this.selectedTrack = selectedTrack;
        }

        @Override
        public final void run() {
            // Handles the no-info case: the editor opens with only the title and path filled in.
            this.activity.removeDialog(DIALOG_LOOKING_UP);
            this.activity.closeTrackPopup();
            this.activity.updateViews();
            // These fields must be set before fillTagEditor. updateViews runs before they change here,
            // unlike in the track-info listener.
            this.activity.tagTitle = this.selectedTrack.title;
            this.activity.tagArtist = "";
            this.activity.tagAlbum = "";
            this.activity.tagGenre = "";
            this.activity.tagComment = "";
            this.activity.tagPath = this.selectedTrack.path;
            this.activity.fillTagEditor();
            this.activity.tagDialogPending = true;
            this.activity.showDialog(DIALOG_TAG_EDITOR);
        }
    }

    /**
     * Keeps only the activity: a failed lookup touches no tag field and leaves tagDialogPending as
     * it was, so the tag editor is not opened.
     */
    static final class TrackInfoFailure implements Runnable {
        final Audioplayer_1580605932_7bffe2a776 activity;

        TrackInfoFailure(Audioplayer_1580605932_7bffe2a776 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(DIALOG_LOOKING_UP);
            // The looking-up dialog is removed first.
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
