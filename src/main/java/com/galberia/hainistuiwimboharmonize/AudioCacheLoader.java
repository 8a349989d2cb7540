/*
 * Background service that loads a saved cache file into memory and reports how it went over a
 * local broadcast. onHandleIntent reads the file name extra, parses the file through read and
 * AudioCacheMap.read, and registers the map with AudioCacheService. It then broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR. The static read is also used by AudioCacheUpdater, so both build maps
 * with the same capacity taken from AudioCacheService.
 */
package com.galberia.hainistuiwimboharmonize;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a saved cache file into an AudioCacheMap and registers it with AudioCacheService under the
 * file's name. Reports LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.galberia.hainistuiwimboharmonize.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * The map saved in the app-private file fileName; FileNotFoundException when there is none.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        // The stream is closed in finally, so it is released even when parsing throws.
        InputStream in = context.openFileInput(fileName);
        try {
            return AudioCacheMap.read(in, AudioCacheService.getCacheCapacity());
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result;
        // A missing or empty name is reported as ERROR without touching any file.
        if (fileName == null || fileName.length() == 0) {
            result = "ERROR";
        } else {
            try {
                // The map is registered only when the whole file parsed, so a half-read file never
                // replaces a registered map.
                AudioCacheService.putCacheMap(fileName, read(this, fileName));
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent report = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        report.addCategory(Intent.CATEGORY_DEFAULT);
        report.putExtra(PREFIX + "extra.FILENAME", fileName);
        // MERGE_AND_DELETE is not used here; it is only passed back to whoever receives the
        // report.
        report.putExtra(PREFIX + "extra.MERGE_AND_DELETE",
                intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(report);
    }
}
