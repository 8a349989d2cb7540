/*
 * Started service that plays one track at a time on a single MediaPlayer. onStartCommand takes a
 * URI and a cache file name. play uses the cached file when the map registered under that name
 * marks the track downloaded and the file exists, and otherwise streams the URI. Playback starts
 * in onPrepared, and onCompletion moves to the next track of the static playlist, which other
 * components set through onPlaylistLoaded and onPlaylistExpanded.
 */
package com.galberia.hainistuiwimboharmonize;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays tracks with a MediaPlayer: the cached file of a track when its cache file holds one, else
 * its URL. When a track ends it goes on with the next track of the playlist it keeps.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    static final String ACTION_PLAY = "com.galberia.hainistuiwimboharmonize.AudioService.action.PLAY";
    static final String EXTRA_URI = "com.galberia.hainistuiwimboharmonize.extra.FROM_URI";
    static final String EXTRA_CACHE_FILENAME = "com.galberia.hainistuiwimboharmonize.extra.AUDIO_CACHE_FILENAME";

    /**
     * Static and volatile, so a playlist set from another thread is seen by onCompletion.
     */
    static volatile Playlist playlist;

    MediaPlayer player;
    String currentUri;
    /**
     * Kept from the last play intent, so the following tracks look in the same cache file.
     */
    private String cacheFileName;

    static void onPlaylistLoaded(Playlist p) {
        playlist = p;
    }

    static void onPlaylistExpanded(Playlist p) {
        playlist = p;
    }

    /**
     * An intent that plays uri, looking for its file in the cache file cacheFileName.
     */
    static Intent createPlayIntent(Context context, String uri, String cacheFileName) {
        Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
        intent.putExtra(EXTRA_URI, uri);
        intent.putExtra(EXTRA_CACHE_FILENAME, cacheFileName);
        return intent;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service can't be bound; it is controlled only through start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            cacheFileName = intent.getStringExtra(EXTRA_CACHE_FILENAME);
            play(intent.getStringExtra(EXTRA_URI));
        }
        // The service is not restarted after the system kills it, so playback ends with it.
        return START_NOT_STICKY;
    }

    private void play(String uri) {
        if (uri == null || uri.length() == 0)
            return;
        AudioCacheMap map = AudioCacheService.getCacheMap(cacheFileName);
        String source = uri;
        // Both checks are needed: the map may say downloaded while the file is gone, and then the
        // URI is streamed instead.
        if (map != null && map.isCached(uri) && new File(map.getFilePath(uri)).exists())
            source = map.getFilePath(uri);
        // The player and its listeners are created once and reused for every track.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        }
        // reset returns the player to idle, which setDataSource needs whether a track was playing
        // or had failed.
        player.reset();
        // currentUri is the track's URI, not the local file, so onCompletion can find it in the
        // playlist.
        currentUri = uri;
        try {
            player.setDataSource(source);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist p = playlist;
        if (p == null)
            return;
        // Example: with tracks A, B, C and current B, C is played. With current C, the loop stops
        // at i = 1 and playback ends.
        for (int i = 0; i + 1 < p.tracks.size(); i++) {
            if (p.tracks.get(i).path != null && p.tracks.get(i).path.equals(currentUri)) {
                play(p.tracks.get(i + 1).path);
                return;
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mp.reset();
        // Returning true marks the error as handled, so the MediaPlayer does not also call
        // onCompletion and skip to the next track.
        return true;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
