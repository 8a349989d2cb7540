/*
 * Binds the shared AudioPlayerActivity behaviour to
 * Audioplayer_1580605928_12569bb6d3_PlaylistManager, which supplies the action prefix, builds the
 * load intent and holds the loaded playlist. getTrackArrays returns the player_1 resource ids in
 * the order files, titles, descriptions, track types. That is the same order in which
 * PlaylistExpander.expand takes its four arrays.
 */
package com.galberia.hainistuiwimboharmonize;

import android.content.Intent;

/**
 * Player screen 1: its playlist through Audioplayer_1580605928_12569bb6d3_PlaylistManager.
 */
public class Audioplayer_1580605928_12569bb6d3 extends AudioPlayerActivity {
    @Override
    String getManagerPrefix() {
        return Audioplayer_1580605928_12569bb6d3_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1580605928_12569bb6d3_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1580605928_12569bb6d3_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1580605928_12569bb6d3_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    int[] getTrackArrays() {
        return new int[]{ R.array.player_1_files, R.array.player_1_titles,
                R.array.player_1_descriptions, R.array.player_1_track_types };
    }
}
