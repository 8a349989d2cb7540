/*
 * Foreground service that writes an in-memory cache map back to its app-private file.
 * onHandleIntent goes to the foreground, looks up the map that AudioCacheService has registered
 * under the FILENAME extra, and writes it through save. It then broadcasts SAVED or ERROR.
 * AudioCacheUpdater also uses startForegroundNotice and save, so both write the same format and
 * show the same notification.
 */
package com.galberia.hainistuiwimboharmonize;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A foreground service that writes the map registered with AudioCacheService under FILENAME to
 * the app-private file of that name. Reports SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.galberia.hainistuiwimboharmonize.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must go to the foreground at once; the
     * notification is on the channel AudioCacheService uses.
     */
    static void startForegroundNotice(Service service) {
        // Notification channels exist only from API 26, so the channel is created only there;
        // older versions build the notification without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel("audio_cache",
                    service.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
        // The notification id is a resource id, so it is fixed and distinct from other ids defined
        // as resources.
        service.startForeground(R.id.audio_cache_save_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    /**
     * Writes map to the app-private file fileName.
     */
    static void save(Context context, String fileName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier contents of the file. close in finally releases it
        // even if writing fails.
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            map.write(out);
        } finally {
            out.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        // This runs before any work, because a service started in the foreground must call
        // startForeground promptly.
        startForegroundNotice(this);
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        // With no map registered under the name (a null or unknown file name), nothing is written
        // and ERROR is reported.
        if (map != null) {
            try {
                save(this, fileName, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent report = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        report.addCategory(Intent.CATEGORY_DEFAULT);
        report.putExtra(PREFIX + "extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(report);
    }
}
