/*
 * Keeps an in-memory AudioCacheMap of audio items for one named cache file at a time and starts
 * helper services for the slow work: FileDownloader fetches items, AudioCacheSaver and
 * AudioCacheLoader write and read cache files, and AudioCacheUpdater is handed downloads that were
 * started for a cache file other than the current one. Requests arrive as method calls through the
 * binder or as intents to onStartCommand. Results come back as local broadcasts to four inner
 * receivers, which update item status and send the service's own AudioCache broadcasts. Maps move
 * between the service and the saver and loader through the static sCacheMaps registry, keyed by
 * cache file name. A count of active downloads keeps the service in the foreground with a progress
 * notification; when the count returns to zero, the cache is saved if it changed since the last
 * acknowledged save, as judged by three timestamps.
 */
package com.galberia.hainistuiwimboharmonize;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements StatusListener {

    /**
     * Registry of maps by cache file name. It is created on the first putCacheMap and is null
     * until then, so getCacheMap returns null before any put. Because it is static, its entries
     * outlive a service instance: onDestroy clears its own cacheMap reference but leaves in the
     * registry any map that startSaver put there.
     */
    private static Map<String, AudioCacheMap> sCacheMaps = null;

    /**
     * Fixed value handed to every AudioCacheMap this class creates, in the constructor, onCreate
     * and selectFile, so all maps built here get the same capacity of 1024.
     */
    static int getCacheCapacity() {
        return 1024;
    }

    /**
     * Map for currentFileName. selectFile and the merge branch of the loader receiver replace it,
     * and onDestroy sets it to null, which is why the public accessors below check it for null
     * first.
     */
    private AudioCacheMap cacheMap;
    /**
     * Name of the cache file the current map belongs to. Empty means none is selected yet; in that
     * case setCurrentFile selects with merging instead of saving first. Download and cancel
     * intents carry this name so their results can be matched back to it.
     */
    private String currentFileName = "";
    /**
     * Millisecond timestamps behind isDirty. lastChangeTime is stamped by each status change and
     * each completed load, saveStartTime when startSaver launches a save, and lastSaveTime copies
     * saveStartTime once that save reports SAVED. Example: a save starts at 1000, a status change
     * lands at 1500 and SAVED arrives at 2000; lastSaveTime becomes 1000, which is below 1500, so
     * the change made during the save still counts as unsaved.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;

    /**
     * Name of the save in flight, or empty. startSaver refuses a second save of the same name
     * until the saver's SAVED, CANCELLED or ERROR broadcast for that name clears it, and the saver
     * receiver ignores broadcasts for any other name.
     */
    private String savingFileName;
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Name passed to the loader that is running, or empty. startLoader skips a repeat of the same
     * name, and the loader receiver's outcomes for that name clear it. Merge loads started by
     * requestLoad do not set it.
     */
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * A load to run once the current save ends. Each of the saver receiver's three outcomes starts
     * it through startLoader and resets it to empty, and startLoader also clears it when that name
     * is started directly.
     */
    private String pendingLoadFileName = "";
        
    /**
     * Source URIs whose downloads are queued or running. It is created on the first markPending
     * and set back to null whenever its last entry is removed, so null means no download is
     * pending; isPending treats null as not pending.
     */
    private Set<String> pendingDownloads;
    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * One is added for each download that download() queues. One is taken away
     * when a download for a pending or active key ends. At zero the cache is saved and the
     * foreground notification is removed.
     */
    private int activeDownloads;

    /**
     * Set in onCreate. Every broadcast helper and receiver registration goes through it, so none
     * of them may run before onCreate. LocalBroadcastManager delivers only within this process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Counts one download slot and puts the service in the foreground under the shared
     * notification id. The progress branch of FileDownloaderReceiver posts to the same id, so its
     * updates replace this notification rather than adding another. Each call needs one matching
     * decrement in a receiver, or stopForeground is never reached.
     */
    private void startForegroundWith(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }
    
    /**
     * Registers the map under fileName, or removes the entry when the map is null. A null or empty
     * name is ignored. startSaver calls this before it starts the saver, so the map is already in
     * the registry under that name when the saver runs.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() <= 0)
            return;
        if (sCacheMaps == null) {
            sCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (sCacheMaps == null)
            return;
        if (cacheMap != null) {
            sCacheMaps.put(fileName,  cacheMap);
        } else {
            sCacheMaps.remove(fileName);
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name. selectFile takes null as the cue to create a fresh map and start
     * a load.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName == null || fileName.length() <= 0 || sCacheMaps == null)
            return null;
        return sCacheMaps.get(fileName);
    }

    /**
     * Stores a notfound_ flag for fileName in the private "AudioCacheService" preferences.
     * requestLoad reads the same key, so once the flag is set no merge load is requested for that
     * name again. apply writes to disk in the background, while readers of the in-memory
     * preferences see the value at once.
     */
    private static void markFileNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return;
        SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                String key = "notfound_" + fileName;
                editor.putBoolean(key, true);
                editor.apply();
            }
        }
    }

    /**
     * Given to every map this service creates or adopts. A successful delete reported by the map
     * becomes a DELETED broadcast; a failed one becomes an ERROR broadcast whose message names the
     * path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                String s = AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath);
                broadcastErrorMessage(fromUri, s);
            }
        }
    };
    
    /**
     * Optional direct listener. When it is non-null, it is told of each status change after the
     * local broadcast has been sent.
     */
    private StatusListener.StatusCallback statusListener;
    /**
     * Attached as the status callback of each map that becomes current. Each change stamps
     * lastChangeTime, which keeps isDirty true until a save that started after the change is
     * acknowledged. It then broadcasts STATUS_CHANGE carrying the status enum name and the item
     * key.
     */
    private StatusListener.StatusCallback statusCallback = new StatusListener.StatusCallback() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            // Send local broadcast
            Intent intent = new Intent();
            intent.setAction("com.galberia.hainistuiwimboharmonize.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.galberia.hainistuiwimboharmonize.extra.STATUS", status.name());
            intent.putExtra("com.galberia.hainistuiwimboharmonize.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            // If we have a status listener, send the status change directly
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };
    
    /**
     * Field initializers run before this body, so deleteCallback already exists when this first
     * map is built; the status callback is attached later, in onCreate. This map is used until
     * setCurrentFile picks a cache file.
     */
    public AudioCacheService() {
        currentFileName = "";
        pendingLoadFileName = "";
        cacheMap = new AudioCacheMap(getCacheCapacity(), deleteCallback);
    }
    
    /**
     * ERROR broadcast with an empty FILE extra and no message. It is used when a failure has no
     * text of its own, such as a failed save or a failed non-merge load.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.galberia.hainistuiwimboharmonize.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galberia.hainistuiwimboharmonize.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR broadcast that names the item and carries a readable message, used here for failed
     * deletes.
     */
    void broadcastErrorMessage(String fileName, String error) {
        Intent intent = new Intent();
        intent.setAction("com.galberia.hainistuiwimboharmonize.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galberia.hainistuiwimboharmonize.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.galberia.hainistuiwimboharmonize.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * DOWNLOADED broadcast sent by both download receivers once a download finishes, whether or
     * not a slot was held for it.
     */
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.galberia.hainistuiwimboharmonize.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galberia.hainistuiwimboharmonize.extra.FROM_URI", fromUri);
        intent.putExtra("com.galberia.hainistuiwimboharmonize.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of starting a download when the item is cached, its file exists and overwrite
     * is false.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.galberia.hainistuiwimboharmonize.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galberia.hainistuiwimboharmonize.extra.FROM_URI", fromUri);
        intent.putExtra("com.galberia.hainistuiwimboharmonize.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * DELETED broadcast from either delete path: the map's delete callback or the FileDeleter
     * started by deleteCachedFile.
     */
    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.galberia.hainistuiwimboharmonize.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galberia.hainistuiwimboharmonize.extra.FROM_URI", fromUri);
        intent.putExtra("com.galberia.hainistuiwimboharmonize.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Dirty means a status change or load happened after the start of the last save this service
     * saw acknowledged.
     */
    private boolean isDirty() {
        // Both timestamps start at zero, so a new service is clean until the first status change
        // or load.
        return (lastChangeTime > lastSaveTime);
    }
    
    /**
     * Built once and reused, so every notification from this service shares the title, icon and
     * ongoing, alert-once behavior set here; callers change only the content text and progress
     * before calling build. The "audio_cache" channel named here is created in onCreate on Android
     * O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    
    /**
     * ArraySet ignores duplicates, so a URI marked both by download and by the DOWNLOADING
     * broadcast is still one entry, and a single removal clears it.
     */
    private void markPending(String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(fromUri);
    }
    
    /**
     * These four setters pass straight through to the current map and do nothing once onDestroy
     * has cleared it.
     */
    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null)
            cacheMap.setDownloaded(key, flag);
    }
    
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }
    
    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }
    
    public final void setItemProgressAndStatus(String key, int progress, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setProgressAndStatus(key, progress, status);
    }
    
    /**
     * Acts only on items that are QUEUED or DOWNLOADING, by sending a CANCEL intent to
     * FileDownloader with the current cache file name and a timestamp. Nothing is changed here:
     * the status, the pending set and the slot count are updated when a CANCELLED broadcast comes
     * back to FileDownloaderReceiver.
     */
    public final void cancelDownload(String fileName) {
        if (cacheMap == null || fileName == null || fileName.length() <= 0)
            return;
        CacheItem.Status status = cacheMap.getStatus(fileName);
        if (status == CacheItem.Status.QUEUED ||
                status == CacheItem.Status.DOWNLOADING) {
            Intent i = new Intent("com.galberia.hainistuiwimboharmonize.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            i.putExtra("com.galberia.hainistuiwimboharmonize.extra.FROM_URI", fileName);
            i.putExtra("com.galberia.hainistuiwimboharmonize.extra.TIMESTAMP", System.currentTimeMillis());
            i.putExtra("com.galberia.hainistuiwimboharmonize.extra.AUDIO_CACHE_FILENAME",
                    currentFileName);
            startService(i);
        }
    }
    
    /**
     * Returns false when there is no map, the name is empty, NetworkChecker reports no network, or
     * the item is not cached. Otherwise it returns true at once, before any deletion has finished.
     * A cached item whose path is empty is left unchanged but still returns true.
     */
    public final boolean deleteCachedFile(String fileName) {
        if (cacheMap == null || fileName == null || fileName.length() <= 0 ||
                !NetworkChecker.isAvailable() || !cacheMap.isCached(fileName))
            return false;
        final String key = fileName;
        final String path = cacheMap.getFilePath(fileName);
        if (path != null && path.length() > 0) {
            File f = new File(path);
            // When the file is already gone, the entry is reset directly and no DELETED broadcast
            // is sent.
            if (f.exists()) {
                // Runs when FileDeleter reports back. On success the entry is marked not
                // downloaded and READY before DELETED is broadcast, so listeners that query the
                // item see the new state. On failure only an ERROR naming the path is broadcast,
                // and the entry keeps its state.
                FileDeleter fd = new FileDeleter(new FileDeleter.DeleteResultCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            cacheMap.setDownloaded(key, false);
                            cacheMap.setStatus(key, CacheItem.Status.READY);
                            broadcastDeleted(key, path);
                        } else {
                            String s = getString(R.string.unable_to_delete_file, path);
                            broadcastErrorMessage(key, s);
                        }
                    }
                });
                fd.execute(new String[]{ path });
            } else {
                // Set the flag to false and the status to READY
                cacheMap.setDownloaded(key, false);
                cacheMap.setStatus(key, CacheItem.Status.READY);
            }
        }
        return true;
    }
    
    /**
     * Returns an empty string when there is no map.
     */
    public final String getCacheDirectory() {
        return (cacheMap != null) ? cacheMap.getDirectory() : "";
    }
    
    /**
     * Returns false for a null key or when no download is pending, since pendingDownloads is null
     * whenever it would be empty.
     */
    final boolean isPending(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }
    
    /**
     * Always writes the current cacheMap, registered under fileName, whatever cache file that name
     * refers to; the SAVE_CACHE action can pass a name other than currentFileName.
     */
    private void saveCacheFor(String fileName) {
        startSaver(fileName, cacheMap);
    }
    
    /**
     * LOADED broadcast sent after either kind of load has been applied to the current map.
     */
    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.galberia.hainistuiwimboharmonize.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galberia.hainistuiwimboharmonize.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * CANCELLED broadcast shared by save and load cancellations; the FILENAME extra tells which
     * file was affected.
     */
    void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.galberia.hainistuiwimboharmonize.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galberia.hainistuiwimboharmonize.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getItem(String key) {
        return (cacheMap != null) ? cacheMap.getItem(key) : CacheItem.empty();
    }
    
    /**
     * True when the current map reports an entry for key through hasItem.
     */
    public final boolean isDownloaded(String key) {
        return (cacheMap != null) ? cacheMap.hasItem(key) : false;
    }

    public final boolean isInCache(String key) {
        return (cacheMap != null) ? cacheMap.isCached(key) : false;
    }
    
    /**
     * Like getPartialPath below, it returns an empty string rather than null when there is no map.
     */
    public final String getFilePath(String key) {
        return (cacheMap != null) ? cacheMap.getFilePath(key) : "";
    }
    
    public final String getPartialPath(String key) {
        return (cacheMap != null) ? cacheMap.getPartialPath(key) : "";
    }
    
    /**
     * Skips a null or empty name and a name already being loaded. loadingFileName is set before
     * the loader service starts, so a second call for the same name in the meantime is dropped;
     * the loader receiver clears it when the load ends.
     */
    final void startLoader(String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return;
        if (fileName.equals(loadingFileName))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.galberia.hainistuiwimboharmonize.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(intent);
        // If we just started loading pendingLoadFileName, clear it
        if (fileName.equals(pendingLoadFileName))
            pendingLoadFileName = "";
    }
    
    /**
     * Skips when the name is empty, the map is null, or a save of the same name is in flight. The
     * map is registered under the name first, then saveStartTime is stamped, so any change after
     * this point is later than the save's start and stays dirty after SAVED. ContextCompat uses
     * startForegroundService on Android O and later, and startService before that.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0 || map == null)
            return;
        if (fileName.equals(savingFileName))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(fileName, map);
        intent.putExtra("com.galberia.hainistuiwimboharmonize.extra.FILENAME", fileName);
        savingFileName = fileName;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Does nothing for an empty name or for the name that is already current. With no current
     * file, it selects with merging, so if a map is already registered for the name, the in-memory
     * items are merged into it. Otherwise it registers and saves the old file's map before
     * switching without merge: with current "a", a call for "b" saves "a", then selects "b". With
     * no map, it selects without saving.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() <= 0)
            return;
        if (cacheMap != null) {
            if (fileName.equals(currentFileName))
                return;
            if (currentFileName == null || currentFileName.length() <= 0) {
                selectFile(fileName, true);
                return;
            }
            // Save the previous file's cache before switching
            putCacheMap(currentFileName, cacheMap);
            saveCacheFor(currentFileName);
        }
        selectFile(fileName, false);
    }

    /**
     * Starts a merge-and-delete load of another cache file. It is skipped for an empty name, for a
     * name flagged by markFileNotFound, and for the current file. Unlike startLoader, it does not
     * record loadingFileName, so the loader receiver's merge branches handle the result without
     * checking that name.
     */
    public final void requestLoad(String fileName) {
        // Don't allow loading of a file previously marked as not found
        boolean notFound = false;
        if (fileName.length() > 0) {
            SharedPreferences settings = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                String key = "notfound_" + fileName;
                notFound = settings.getBoolean(key, false);
            }
        }

        // The loader merges the loaded map into the current cache and deletes the file
        if (fileName.length() > 0 && !notFound && !fileName.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.galberia.hainistuiwimboharmonize.extra.FILENAME", fileName);
            intent.putExtra("com.galberia.hainistuiwimboharmonize.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Shorthand for download without overwrite, autoplay or an autoplay intent.
     */
    public final boolean queueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true without starting anything when the URI is already pending. It does the same
     * when the item is cached, overwrite is false and the file exists; in that case the item is
     * set READY and ALREADY_IN_CACHE is broadcast. A cached entry whose file is gone is downloaded
     * again. It returns false for no map, an empty URI or no network. Otherwise it marks the item
     * QUEUED, assigns a file name, starts FileDownloader, takes a foreground slot and marks the
     * URI pending.
     */
    public final boolean download(String fromUri, boolean overwrite,
            boolean autoplay, PendingIntent autoplayIntent) {
        // See if the file is already being downloaded
        if (isPending(fromUri))
            return true;

        if (cacheMap == null || fromUri == null || fromUri.length() <= 0)
            return false;
        if (!overwrite && cacheMap.isCached(fromUri)) {
            String path = cacheMap.getFilePath(fromUri);
            File f = new File(path);
            if (f.exists()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromUri, path);
                return true;
            }
        }
        if (!NetworkChecker.isAvailable())
            return false;
        cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
        String dir = cacheMap.getDirectory();
        // Creates the cache directory and any missing parents before the downloader writes into
        // it.
        new File(dir).mkdirs();
        // The file name is stored on the entry before TO_PATH is read, so getFilePath returns the
        // path built from the new name.
        String fileName = cacheMap.createFileName(fromUri);
        cacheMap.setFileName(fromUri, fileName);
        Intent i = new Intent(this, FileDownloader.class);
        i.putExtra("com.galberia.hainistuiwimboharmonize.extra.FROM_URI", fromUri);
        i.putExtra("com.galberia.hainistuiwimboharmonize.extra.TO_PATH", cacheMap.getFilePath(fromUri));
        i.putExtra("com.galberia.hainistuiwimboharmonize.extra.ACCEPT_HEADER", "audio/*");
        i.putExtra("com.galberia.hainistuiwimboharmonize.extra.AUTOPLAY", autoplay);
        // The current cache file name travels with the download, so FileDownloaderReceiver can
        // tell through isActive whether a result belongs to the map now in memory.
        i.putExtra("com.galberia.hainistuiwimboharmonize.extra.AUDIO_CACHE_FILENAME", currentFileName);
        i.putExtra("com.galberia.hainistuiwimboharmonize.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
            i.putExtra("com.galberia.hainistuiwimboharmonize.extra.AUTOPLAY_INTENT", autoplayIntent);
        i.putExtra("com.galberia.hainistuiwimboharmonize.extra.OVERWRITE", false);
        ArrayList<String> badTypes = new ArrayList<String>();
        badTypes.add("text/html");
        i.putStringArrayListExtra("com.galberia.hainistuiwimboharmonize.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
        // Turn notification on! Only a download that is queued counts a slot.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The slot is counted before FileDownloader is started and before markPending, so the
        // count already covers this download when its results are handled.
        startForegroundWith(notification);
        startService(i);
        markPending(fromUri);
        return true;
    }

    /**
     * Makes fileName current. With no registered map, a fresh empty map is created and registered
     * and a load is started; the merge flag has no effect there, and the previous map is simply
     * replaced as cacheMap. With a registered map, its callbacks are pointed at this service and,
     * when merge is set, the old current map's items are merged into it before it becomes current.
     * The loader receiver calls back in here with merge set when the current file finishes
     * loading.
     */
    private void selectFile(String fileName, boolean merge) {
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            cacheMap = new AudioCacheMap(getCacheCapacity(), deleteCallback);
            cacheMap.statusCallback = statusCallback;
            putCacheMap(fileName,  cacheMap);
            startLoader(fileName);
        } else {
            map.deleteCallback = deleteCallback;
            map.statusCallback = statusCallback;
            if (merge && cacheMap != null && map != cacheMap)
                map.mergeFrom(cacheMap);
            cacheMap = map;
        }
        currentFileName = fileName;
    }

    /**
     * Starts a save of the current map under currentFileName only when isDirty is true. It runs
     * when the last download slot is released and from onDestroy.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            startSaver(currentFileName, cacheMap);
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them had unbound.
        return true;
    }
    
    @Override
    public void onCreate() {
        // Sets up the broadcast manager, the notification channel on Android O and later, a map
        // wired to the status callback, and one receiver per helper service. Each receiver is
        // created and registered only if its field is null. The saver and loader in-flight names
        // are reset as their receivers register, so a new instance starts with no save or load
        // marked as running.
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low-importance channel with lights, vibration and badge turned off and hidden on the
            // lock screen, so download progress does not interrupt the user.
            NotificationChannel chan = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }

        // Replaces a null map or the shared AudioCacheMap.EMPTY with a fresh one before the status
        // callback is attached, so the callback is not set on the shared empty instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(getCacheCapacity(), deleteCallback);
        cacheMap.statusCallback = statusCallback;
        // Set up responding to download broadcasts
        final String FILE_DOWNLOADED = "com.galberia.hainistuiwimboharmonize.FileDownloader.broadcast.DOWNLOADED";
        // DOWNLOADED, DOWNLOADING, PROGRESS, CANCELLED and ERROR from FileDownloader all go to one
        // receiver, which tells them apart by action.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(FILE_DOWNLOADED);
            filter.addAction("com.galberia.hainistuiwimboharmonize.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.galberia.hainistuiwimboharmonize.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.galberia.hainistuiwimboharmonize.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.galberia.hainistuiwimboharmonize.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        // Set up responding to AudioCacheSaver broadcasts
        final String CACHE_SAVED = "com.galberia.hainistuiwimboharmonize.AudioCacheSaver.broadcast.SAVED";
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(CACHE_SAVED);
            filter.addAction("com.galberia.hainistuiwimboharmonize.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.galberia.hainistuiwimboharmonize.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }
        // Set up responding to AudioCacheLoader broadcasts
        final String CACHE_LOADED = "com.galberia.hainistuiwimboharmonize.AudioCacheLoader.broadcast.LOADED";
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(CACHE_LOADED);
            filter.addAction("com.galberia.hainistuiwimboharmonize.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.galberia.hainistuiwimboharmonize.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.galberia.hainistuiwimboharmonize.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        // Set up responding to AudioCacheUpdater broadcasts
        final String DOWNLOAD_SAVED = "com.galberia.hainistuiwimboharmonize.AudioCacheUpdater.broadcast.SAVED";
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(DOWNLOAD_SAVED);
            filter.addAction("com.galberia.hainistuiwimboharmonize.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.galberia.hainistuiwimboharmonize.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }
    
    @Override
    public void onDestroy() {
        // Unregisters every receiver first, so no helper broadcast reaches a service being torn
        // down, and then saves if dirty. savingFileName is reset before saveIfChanged, so
        // startSaver's in-flight check cannot skip this last save. The save must run before
        // cacheMap is set to null, because startSaver needs the map; a map saved this way stays
        // registered, with its callbacks detached so it no longer calls into this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        
        super.onDestroy();
    }
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Handle the intent!
        final String action = intent.getAction();
        if (action.equals("com.galberia.hainistuiwimboharmonize.AudioCache.action.START")) {
            // Start already done in onCreate
        } else if (action.equals("com.galberia.hainistuiwimboharmonize.AudioCache.action.SAVE_CACHE")) {
            // With no FILENAME extra, the current file is used. ONLY_IF_CHANGED skips the save
            // when isDirty is false. If no name is available at all, startSaver ignores the null
            // or empty name.
            String filePath = intent.getStringExtra("com.galberia.hainistuiwimboharmonize.extra.FILENAME");
            if (filePath == null || filePath.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0)
                    filePath = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.galberia.hainistuiwimboharmonize.extra.ONLY_IF_CHANGED",
                    false);
            if (!onlyIfChanged || isDirty())
                saveCacheFor(filePath);
        } else if (action.equals("com.galberia.hainistuiwimboharmonize.AudioCache.action.LOAD_CACHE")) {
            // Same fallback to the current file as SAVE_CACHE; startLoader does the empty-name and
            // duplicate checks.
            String filePath = intent.getStringExtra("com.galberia.hainistuiwimboharmonize.extra.FILENAME");
            if (filePath == null || filePath.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0)
                    filePath = currentFileName;
            }
            startLoader(filePath);
        } else if (action.equals("com.galberia.hainistuiwimboharmonize.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.galberia.hainistuiwimboharmonize.AudioCache.action.DOWNLOAD")) {
            // Pull the variables out of the intent extras, then start a download
            String fromUri = intent.getStringExtra("com.galberia.hainistuiwimboharmonize.extra.FROM_URI");
            // Missing extras default to false and null, which download treats as a plain queued
            // download; its boolean result is not reported back to the sender.
            boolean overwrite = intent.getBooleanExtra("com.galberia.hainistuiwimboharmonize.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.galberia.hainistuiwimboharmonize.extra.AUTOPLAY", false);
            PendingIntent pi = intent.getParcelableExtra("com.galberia.hainistuiwimboharmonize.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, pi);
        } else if (action.equals("com.galberia.hainistuiwimboharmonize.AudioCache.action.DELETE")) {
            // deleteCachedFile's return value is dropped here; the caller learns the outcome only
            // through the DELETED or ERROR broadcasts it may send.
            final String fromUri = intent.getStringExtra("com.galberia.hainistuiwimboharmonize.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }
    
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }


    /**
     * Handles AudioCacheUpdater results, which carry the item key and path in KEY and PATH. SAVED
     * fires the autoplay intent when one was requested and broadcasts DOWNLOADED. SAVED, CANCELLED
     * and ERROR each release the URI's pending entry and one slot, but only while the URI is still
     * pending, so a download already settled by FileDownloaderReceiver is not counted twice. When
     * the count reaches zero, the cache is saved if dirty and the notification is removed.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.galberia.hainistuiwimboharmonize.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.galberia.hainistuiwimboharmonize.extra.KEY");
                if (fileName == null || fileName.length() <= 0)
                    return;

                String path = intent.getStringExtra("com.galberia.hainistuiwimboharmonize.extra.PATH");
                // Handle the autoplay intent if we have one
                boolean autoplay = intent.getBooleanExtra("com.galberia.hainistuiwimboharmonize.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.galberia.hainistuiwimboharmonize.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            // A cancelled PendingIntent is ignored; the DOWNLOADED broadcast still
                            // follows.
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                if (isPending(fileName)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fileName);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(fileName, path);
                    --activeDownloads;
                    // Clamped at zero, so an extra decrement cannot leave the count negative and
                    // keep the next download's release from reaching zero.
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(fileName, path);
                }
            } else if ("com.galberia.hainistuiwimboharmonize.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.galberia.hainistuiwimboharmonize.extra.KEY");
                if (fileName == null || fileName.length() <= 0)
                    return;
                // CANCELLED and ERROR from the updater only release the bookkeeping; no item
                // status is changed and no AudioCache broadcast is sent for them.
                if (isPending(fileName)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fileName);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.galberia.hainistuiwimboharmonize.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.galberia.hainistuiwimboharmonize.extra.KEY");
                if (fileName == null || fileName.length() <= 0)
                    return;
                if (isPending(fileName)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fileName);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }


    /**
     * Handles FileDownloader results. A result is applied when it is active, meaning it was
     * started for the cache file that is current now, or when the current map has an entry for the
     * URI. DOWNLOADED for a non-active cache file is also passed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String f = intent.getStringExtra("com.galberia.hainistuiwimboharmonize.extra.AUDIO_CACHE_FILENAME");
            // Example: with currentFileName "a", a broadcast carrying "a" is active. One carrying
            // "b", received after a switch from "b" to "a", is not, and then only URIs present in
            // the current map are touched.
            final boolean isActive = f != null && f.equals(currentFileName);
            if ("com.galberia.hainistuiwimboharmonize.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.galberia.hainistuiwimboharmonize.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if (!isActive && !cacheMap.hasItem(fromUri))
                    return;
                String path = intent.getStringExtra("com.galberia.hainistuiwimboharmonize.extra.TO_PATH");
                cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                markPending(fromUri);
                broadcastDownloading(fromUri, path);
            }
            // For an active or known URI, this sets the downloaded flag and the DOWNLOADED status,
            // fires autoplay if requested, then drops the pending entry and releases a slot if it
            // held one. It is a separate if rather than else if, but the action strings differ, so
            // only one branch runs.
            if ("com.galberia.hainistuiwimboharmonize.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.galberia.hainistuiwimboharmonize.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if (isActive || cacheMap.hasItem(fromUri)) {
                    String path = intent.getStringExtra("com.galberia.hainistuiwimboharmonize.extra.TO_PATH");
                    cacheMap.setDownloaded(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    if (intent.getBooleanExtra("com.galberia.hainistuiwimboharmonize.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.galberia.hainistuiwimboharmonize.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Evaluated before the URI is removed from pendingDownloads, because isPending
                    // reads that set and would return false afterwards.
                    boolean hasASlot = (isActive || isPending(fromUri));
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(fromUri, path);
                    if (hasASlot) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // Only downloads for a non-active cache file go here, and the cache file name, key
                // and path must all be non-empty. All original extras, including AUTOPLAY and
                // AUTOPLAY_INTENT, are copied first, and the three values are then written over
                // them.
                if (!isActive) {
                    // Let the updater record the download in the cache file it belongs to
                    String inCacheFileName = intent.getStringExtra("com.galberia.hainistuiwimboharmonize.extra.AUDIO_CACHE_FILENAME");
                    final String key = intent.getStringExtra("com.galberia.hainistuiwimboharmonize.extra.FROM_URI");
                    final String path = intent.getStringExtra("com.galberia.hainistuiwimboharmonize.extra.TO_PATH");
                    if (inCacheFileName != null && inCacheFileName.length() > 0 &&
                            key != null && key.length() > 0 &&
                            path != null && path.length() > 0) {
                        Intent i = new Intent("com.galberia.hainistuiwimboharmonize.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null)
                            i.putExtras(intent.getExtras());
                        i.putExtra("com.galberia.hainistuiwimboharmonize.extra.AUDIO_CACHE_FILENAME", inCacheFileName);
                        i.putExtra("com.galberia.hainistuiwimboharmonize.extra.KEY", key);
                        i.putExtra("com.galberia.hainistuiwimboharmonize.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, i);
                    }
                }
            } else if ("com.galberia.hainistuiwimboharmonize.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.galberia.hainistuiwimboharmonize.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if (!isActive && !cacheMap.hasItem(fromUri))
                    return;
                long progressBytes = intent.getLongExtra("com.galberia.hainistuiwimboharmonize.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.galberia.hainistuiwimboharmonize.extra.TOTAL_BYTES", 0);
                String path = intent.getStringExtra("com.galberia.hainistuiwimboharmonize.extra.TO_PATH");
                // Show only the file name part of the path
                String s = "";
                // Example: "dir/song.mp3" gives "song.mp3"; "dir\\b.mp3", which has no forward
                // slash, gives "b.mp3"; a path with no separator is shown whole; a null path shows
                // an empty line.
                if (path != null) {
                    int i = path.lastIndexOf('/');
                    if (i < 0) {
                        i = path.lastIndexOf('\\');
                    }
                    if (i < 0) {
                        s = path;
                    } else {
                        s = path.substring(i + 1);
                    }
                }

                // Posted with the id used by startForeground, so this updates the foreground
                // notification in place; the byte counts are cast to int for setProgress.
                Notification n = getNotificationBuilder()
                        .setContentText(s)
                        .setProgress((int)totalBytes, (int)progressBytes, false)
                    .build();
                notificationManager.notify(R.id.audio_download_notification, n);
            } else if ("com.galberia.hainistuiwimboharmonize.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.galberia.hainistuiwimboharmonize.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if (isActive || cacheMap.hasItem(fromUri))
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                if (isActive || isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.galberia.hainistuiwimboharmonize.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.galberia.hainistuiwimboharmonize.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if (isActive || cacheMap.hasItem(fromUri))
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                String s = intent.getStringExtra("com.galberia.hainistuiwimboharmonize.extra.ERROR_MESSAGE");
                if (s != null && s.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.galberia.hainistuiwimboharmonize.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.galberia.hainistuiwimboharmonize.extra.ERROR_MESSAGE", s);
                    errorIntent.putExtra("com.galberia.hainistuiwimboharmonize.extra.FILE", fromUri);
                    broadcastManager.sendBroadcast(errorIntent);
                } else
                    broadcastError();
                if (isActive || isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * DOWNLOADING broadcast sent when FileDownloader reports that a transfer has started for an
     * active or known URI.
     */
    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.galberia.hainistuiwimboharmonize.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galberia.hainistuiwimboharmonize.extra.FROM_URI", fromUri);
        intent.putExtra("com.galberia.hainistuiwimboharmonize.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
            
    
    /**
     * Handles AudioCacheSaver outcomes and acts only on the name of the save in flight. SAVED
     * records the save's start time as lastSaveTime and sends the service's own SAVED broadcast;
     * CANCELLED and ERROR send their own broadcasts. Each outcome clears savingFileName and then
     * starts any pending load, so a load waiting behind a save runs only after that save has
     * ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.galberia.hainistuiwimboharmonize.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.galberia.hainistuiwimboharmonize.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName))
                    return;
                // Changes made while the save ran are newer than its start and stay dirty.
                lastSaveTime = saveStartTime;
                // Send local broadcast
                Intent intent2 = new Intent();
                intent2.setAction("com.galberia.hainistuiwimboharmonize.AudioCache.broadcast.SAVED");
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                intent2.putExtra("com.galberia.hainistuiwimboharmonize.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(intent2);
                savingFileName = "";
                // If we had a pending load request, start it now
                if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                    startLoader(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
            } else if ("com.galberia.hainistuiwimboharmonize.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.galberia.hainistuiwimboharmonize.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName))
                    return;
                broadcastCancelled(fileName);
                savingFileName = "";
                // If we had a pending load request, start it now
                if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                    startLoader(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
            } else if ("com.galberia.hainistuiwimboharmonize.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.galberia.hainistuiwimboharmonize.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName))
                    return;
                broadcastError();
                savingFileName = "";
                // If we had a pending load request, start it now
                if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                    startLoader(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
            }
        }
    }

    
    /**
     * Handles AudioCacheLoader outcomes, split by the MERGE_AND_DELETE extra. Merge results come
     * from requestLoad and fold another cache file into the current map; plain results come from
     * startLoader and finish selecting the current file. CANCELLED, and the non-merge
     * FILE_NOT_FOUND and ERROR cases, act only for the name in loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.galberia.hainistuiwimboharmonize.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.galberia.hainistuiwimboharmonize.extra.FILENAME");
                if (fileName == null || fileName.length() <= 0)
                    return;
                boolean merge = intent.getBooleanExtra("com.galberia.hainistuiwimboharmonize.extra.MERGE_AND_DELETE", false);

                if (merge) {
                    // Merge the loaded map into the current cache, then delete the
                    // loaded file and mark it so it is not loaded again.
                    boolean wasSelected = false;
                    // The merge acts only for a file other than the current one and only when a
                    // map is registered under its name; otherwise nothing changes and no LOADED is
                    // sent.
                    if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                        // Get the loaded cache map from the static map of cache maps
                        AudioCacheMap map = getCacheMap(fileName);
                        if (map != null) {
                            map.deleteCallback = deleteCallback;
                            map.statusCallback = statusCallback;
                            // The loaded map takes in the current map's items, becomes current,
                            // and is registered under currentFileName. putCacheMap ignores an
                            // empty name, so with no current file the map is held only in
                            // cacheMap.
                            if (map != cacheMap && cacheMap != null)
                                map.mergeFrom(cacheMap);
                            cacheMap = map;
                            putCacheMap(currentFileName, cacheMap);

                            // Delete the loaded file, if it exists
                            File f = getFileStreamPath(fileName);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The delete runs through FileDeleter, and its result is
                            // not used.
                            final String path = f.getAbsolutePath();
                            if (f.exists()) {
                                FileDeleter fd = new FileDeleter(new FileDeleter.DeleteResultCallback() {
                                    @Override
                                    public void onResult(boolean success) {
                                        // Whether that worked or not, we're done
                                    }
                                });
                                fd.execute(new String[]{ path });
                            }

                            // Mark the file as not found so we don't try to load it again
                            markFileNotFound(AudioCacheService.this, fileName);

                            // Removing the registry entry for the merged file leaves the map
                            // registered only under currentFileName.
                            if (fileName != null && fileName.length() > 0 &&
                                    sCacheMaps != null) {
                                sCacheMaps.remove(fileName);
                            }
                            wasSelected = true;
                        }
                    }

                    // lastChangeTime is stamped so the merged contents count as unsaved and the
                    // next dirty check saves them.
                    if (wasSelected) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                } else if (fileName.equals(currentFileName)) {
                    // Plain load of the current file: selectFile with merge adopts the map
                    // registered under the name and folds the in-memory items into it. A plain
                    // LOADED for a file that is no longer current changes nothing.
                    selectFile(fileName, true);
                    // If this was pending, clear the pending load file name
                    if (fileName.equals(pendingLoadFileName))
                        pendingLoadFileName = "";
                    // Stamped for the same reason as in the merge path, so items merged from
                    // memory are written by the next save.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    loadingFileName = "";
                }
            } else if ("com.galberia.hainistuiwimboharmonize.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.galberia.hainistuiwimboharmonize.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.galberia.hainistuiwimboharmonize.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // A merge load whose file is missing is flagged, so requestLoad never asks for it
                // again; a plain load of the in-flight name sends a generic error and clears the
                // name.
                String fileName = intent.getStringExtra("com.galberia.hainistuiwimboharmonize.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.galberia.hainistuiwimboharmonize.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    // Mark the file as not found so we don't try to load it again
                    markFileNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.galberia.hainistuiwimboharmonize.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors in merge loads are neither broadcast nor flagged, so requestLoad may ask
                // for the same file again.
                String fileName = intent.getStringExtra("com.galberia.hainistuiwimboharmonize.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.galberia.hainistuiwimboharmonize.extra.MERGE_AND_DELETE", false);
                if (!merge && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }
}
