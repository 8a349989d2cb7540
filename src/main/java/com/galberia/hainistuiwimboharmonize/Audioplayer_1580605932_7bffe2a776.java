package com.galberia.hainistuiwimboharmonize;

import android.content.Intent;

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

    @Override
    TrackMatcher.Listener createMatchListener(AudioItem track) {
        return new Audioplayer_1580605932_7bffe2a776$16(this, track);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem track) {
        return new Audioplayer_1580605932_7bffe2a776$17(this, track);
    }

    @Override
    Runnable createNoTrackInfo(AudioItem track) {
        return new Audioplayer_1580605932_7bffe2a776$18(this, track);
    }

    @Override
    Runnable createTrackInfoFailure() {
        return new Audioplayer_1580605932_7bffe2a776$19(this);
    }
}
