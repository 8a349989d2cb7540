/*
 * Foreground service that records a finished download in a cache file, whether or not that file's
 * map is in memory. It uses the map registered under the file name, or else reads the file or
 * starts a fresh map. It then sets the item's file name, downloaded flag and DOWNLOADED status and
 * saves the whole map. The report echoes KEY, PATH and the autoplay extras, so whoever receives it
 * can start playback.
 */
package com.galberia.hainistuiwimboharmonize;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A foreground service that records a finished download (KEY at PATH) in the cache file it was
 * asked for, AUDIO_CACHE_FILENAME: in the map registered under that name, else in the map read
 * from that file, which it then saves. Reports SAVED or ERROR with KEY, PATH and the autoplay
 * extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.galberia.hainistuiwimboharmonize.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are ignored, with no notification and no report.
        if (intent == null || !(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction()))
            return;
        AudioCacheSaver.startForegroundNotice(this);
        String fileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        String result = "ERROR";
        // All four values are required; if any is missing, nothing is changed and ERROR is
        // reported.
        if (fileName != null && fileName.length() > 0 && key != null && path != null) {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.read(this, fileName);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                    }
                }
                // Only the last name is stored, because getFilePath rebuilds the full path from
                // getDirectory(). Example: ".../AudioCache/abc.mp3" is stored as "abc.mp3".
                map.setFileName(key, new File(path).getName());
                map.setDownloaded(key, true);
                // On a registered map, setStatus also fires that map's status callback. A map read
                // from the file here is only saved, not registered.
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.save(this, fileName, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent report = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        report.addCategory(Intent.CATEGORY_DEFAULT);
        report.putExtra(PREFIX + "extra.KEY", key);
        report.putExtra(PREFIX + "extra.PATH", path);
        // The autoplay extras are passed on even on ERROR, so the receiver always gets them back.
        report.putExtra(PREFIX + "extra.AUTOPLAY", intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
        report.putExtra(PREFIX + "extra.AUTOPLAY_INTENT",
                (android.os.Parcelable) intent.getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(report);
    }
}
