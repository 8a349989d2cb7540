/*
 * In-memory cache index for one cache file, mapping a track URI to a CacheItem (status, progress,
 * downloaded flag, file name). Setters create the item on first use through obtain and then call
 * trim, which evicts the oldest entries beyond capacity and deletes their downloaded files. write
 * and read convert the map to and from tab-separated lines, and mergeFrom joins two maps. Access
 * to items is synchronized on the map, while callbacks and file deletion run after the lock is
 * released.
 */
package com.galberia.hainistuiwimboharmonize;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache of one cache file: URI to CacheItem, in the order the URIs were added. It
 * holds at most capacity items; past that the oldest goes, and its downloaded file is deleted.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleteResult(String fromUri, String toPath, boolean success);
    }

    /** Stands for "no map"; AudioCacheService replaces it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteCallback deleteCallback;
    public StatusListener.StatusCallback statusCallback;

    private final int capacity;
    /**
     * Insertion order doubles as age: the first entry is the oldest and is the first one trim
     * evicts.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /**
     * Where downloads go. It needs no Context, as the map is built before its service has one.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.galberia.hainistuiwimboharmonize/files/AudioCache").getAbsolutePath();
    }

    /**
     * A file name unique to the URI: a digest of it, with the extension of its last path segment.
     */
    public String createFileName(String uri) {
        String name = "";
        try {
            StringBuilder sb = new StringBuilder();
            // Each digest byte becomes two hex digits, so the name has the same length for every
            // URI.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(uri.getBytes("UTF-8")))
                sb.append(String.format("%02x", b));
            name = sb.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            // This fallback is used only if SHA-1 or UTF-8 is unavailable.
            name = Integer.toHexString(uri.hashCode());
        }
        String segment = Uri.parse(uri).getLastPathSegment();
        int dot = (segment != null) ? segment.lastIndexOf('.') : -1;
        // Example: segment "song.mp3" has dot 4 and length 8, and 8 - 4 = 4 <= 6, so ".mp3" is
        // appended. An extension longer than five characters after the dot, or a segment with no
        // dot, adds nothing.
        if (dot >= 0 && segment.length() - dot <= 6)
            name += segment.substring(dot);
        return name;
    }

    public synchronized boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        // Never returns null: an unknown or null key gets CacheItem.empty().
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        // Unlike getItem, this returns null for an unknown key.
        return (item != null) ? item.status : null;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /**
     * The item's file in getDirectory(), or "" when the item has no file name.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        if (item == null || item.fileName == null || item.fileName.length() == 0)
            return "";
        return new File(getDirectory(), item.fileName).getAbsolutePath();
    }

    /**
     * Where the file is written while it downloads.
     */
    public String getPartialPath(String key) {
        // Not synchronized itself; the lookup is done under the lock inside getFilePath.
        String path = getFilePath(key);
        return (path.length() > 0) ? path + ".part" : "";
    }

    public void setFileName(String key, String fileName) {
        synchronized (this) {
            obtain(key).fileName = fileName;
        }
        // trim runs after the lock is released, so its deletions and callbacks happen outside the
        // synchronized block.
        trim();
    }

    public void setDownloaded(String key, boolean downloaded) {
        synchronized (this) {
            obtain(key).downloaded = downloaded;
        }
        trim();
    }

    public void setProgress(String key, int progress) {
        synchronized (this) {
            obtain(key).progress = progress;
        }
        trim();
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            obtain(key).status = status;
        }
        // statusChanged trims and then notifies, so the callback sees the map already trimmed.
        statusChanged(key, status);
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = obtain(key);
            item.progress = progress;
            item.status = status;
        }
        statusChanged(key, status);
    }

    /**
     * Folds other's items in: those this map lacks, and those other has downloaded and this
     * map has not.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copies = new LinkedHashMap<String, CacheItem>();
        // Snapshots other under its own lock and then applies the copies under this lock, so the
        // two locks are never held at once.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet())
                copies.put(e.getKey(), e.getValue().copy());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : copies.entrySet()) {
                CacheItem mine = items.get(e.getKey());
                // Example: if this map has the URI not downloaded and other has it downloaded,
                // other's copy wins. If both have it downloaded, this map's item stays.
                if (mine == null || (e.getValue().downloaded && !mine.downloaded))
                    items.put(e.getKey(), e.getValue());
            }
        }
        trim();
    }

    /**
     * One line per item: status, progress, downloaded flag, file name and URI, tab-separated.
     */
    public synchronized void write(OutputStream out) throws IOException {
        // The writer is flushed but not closed, so the caller keeps ownership of out and must
        // close it.
        Writer w = new OutputStreamWriter(out, "UTF-8");
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            w.write(item.status.name() + '\t' + item.progress + '\t' + item.downloaded + '\t'
                    + item.fileName + '\t' + e.getKey() + '\n');
        }
        w.flush();
    }

    public static AudioCacheMap read(InputStream in, int capacity) throws IOException {
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                if (line.length() == 0)
                    continue;
                // A limit of 5 keeps any tabs inside the URI in the last field. A line with fewer
                // fields throws an index exception, which is wrapped below.
                String[] f = line.split("\t", 5);
                CacheItem item = new CacheItem();
                // A bad status name or progress number throws a RuntimeException, which becomes an
                // IOException. parseBoolean never throws: anything but "true" gives false.
                item.status = CacheItem.Status.valueOf(f[0]);
                item.progress = Integer.parseInt(f[1]);
                item.downloaded = Boolean.parseBoolean(f[2]);
                item.fileName = f[3];
                // Lines are added in file order, so the file's first line becomes the oldest
                // entry.
                map.items.put(f[4], item);
            }
        } catch (RuntimeException e) {
            throw new IOException("Unreadable cache file", e);
        }
        // A file saved with a larger capacity is cut down here to the current capacity.
        map.trim();
        return map;
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void statusChanged(String key, CacheItem.Status status) {
        trim();
        // The field is read once, so the null check and the call use the same callback even if
        // another thread changes it.
        StatusListener.StatusCallback callback = statusCallback;
        if (callback != null)
            callback.onStatusChanged(key, status);
    }

    /**
     * Drops the oldest items past the capacity, and deletes their downloaded files.
     */
    private void trim() {
        List<String[]> dropped = new ArrayList<String[]>();
        synchronized (this) {
            Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
            // Example: with capacity 2 and items a, b, c, only a is removed.
            while (items.size() > capacity && it.hasNext()) {
                Map.Entry<String, CacheItem> eldest = it.next();
                if (eldest.getValue().downloaded)
                    dropped.add(new String[]{ eldest.getKey(), getFilePath(eldest.getKey()) });
                it.remove();
            }
        }
        // File deletion starts only after the lock is released.
        for (final String[] d : dropped) {
            new FileDeleter(new FileDeleter.DeleteResultCallback() {
                @Override
                public void onResult(boolean success) {
                    DeleteCallback callback = deleteCallback;
                    if (callback != null)
                        callback.onDeleteResult(d[0], d[1], success);
                }
            }).execute(new String[]{ d[1] });
        }
    }
}
