package com.galberia.hainistuiwimboharmonize;

import android.content.Intent;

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

    @Override
    TrackMatcher.Listener createMatchListener(AudioItem track) {
        return new Audioplayer_1580605936_6645c6fbbd$16(this, track);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem track) {
        return new Audioplayer_1580605936_6645c6fbbd$17(this, track);
    }

    @Override
    Runnable createNoTrackInfo(AudioItem track) {
        return new Audioplayer_1580605936_6645c6fbbd$18(this, track);
    }

    @Override
    Runnable createTrackInfoFailure() {
        return new Audioplayer_1580605936_6645c6fbbd$19(this);
    }
}
