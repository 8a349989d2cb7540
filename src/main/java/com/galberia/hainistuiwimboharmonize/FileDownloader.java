/*
 * Runs queued download requests one by one on the IntentService worker thread. Cancel requests are
 * recorded at once on the main thread in onStartCommand and checked by URI and timestamp before
 * and during each transfer. Each request streams into a .part file that is renamed to the target
 * only after a complete, uncancelled read. Every outcome is a local broadcast that echoes the
 * request's URI, target path and cache file name.
 */
package com.galberia.hainistuiwimboharmonize;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time, writing to TO_PATH + ".part"
 * until it is complete. Reports DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR as local
 * broadcasts. Its CANCEL action is taken as it arrives and stops the download of that URI that
 * was asked for before it.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.galberia.hainistuiwimboharmonize.";
    static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    private static final String EXTRA_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";

    /** URI to the time its latest cancel was asked. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null)
                cancels.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // The cancel intent is still queued by super; onHandleIntent returns on it straight away.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelledAt = cancels.get(uri);
        // Example: a request stamped 1000 is cancelled by a cancel stamped 1000 or 1500 but not by
        // one stamped 900. A request with no timestamp reads as 0 and is stopped by any cancel
        // ever recorded for its URI.
        return cancelledAt != null && cancelledAt >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        if (fromUri == null || toPath == null)
            return;
        if (isCancelled(fromUri, timestamp)) {
            send(intent, "CANCELLED", null);
            return;
        }
        send(intent, "DOWNLOADING", null);
        File partial = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300)
                throw new IOException("HTTP " + code + " for " + fromUri);
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any ';' parameter is compared, trimmed and lower-cased:
            // 'Audio/MPEG; charset=x' is checked as 'audio/mpeg'.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase()))
                throw new IOException("Unacceptable type " + type + " for " + fromUri);
            // getContentLength gives -1 when the length is unknown, so total may be -1 in PROGRESS
            // broadcasts until the last one.
            long total = connection.getContentLength();
            long done = 0;
            long reported = 0;
            partial.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partial);
            try {
                byte[] buffer = new byte[16384];
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    // Checked after each read and before its write, so on a cancel the chunk just
                    // read is dropped.
                    if (isCancelled(fromUri, timestamp))
                        break;
                    out.write(buffer, 0, n);
                    done += n;
                    // Throttles PROGRESS to about every 64 KiB: with full 16 KiB reads, that is
                    // one broadcast per four reads.
                    if (done - reported >= 65536) {
                        reported = done;
                        sendProgress(intent, done, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A loop that broke on cancel lands here; the partial file is deleted and nothing is
            // renamed.
            if (isCancelled(fromUri, timestamp)) {
                partial.delete();
                send(intent, "CANCELLED", null);
                return;
            }
            // The final progress reports total as at least done, so an unknown length of -1 ends
            // as done of done.
            sendProgress(intent, done, Math.max(total, done));
            File target = new File(toPath);
            // Any old file at toPath is deleted first so the renamed file can take its place.
            target.delete();
            if (!partial.renameTo(target))
                throw new IOException("Unable to move " + partial + " to " + toPath);
            send(intent, "DOWNLOADED", null);
        } catch (IOException e) {
            // Any I/O or HTTP failure leaves no .part file behind; the message falls back to
            // toString when getMessage is null.
            partial.delete();
            send(intent, "ERROR", e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private void sendProgress(Intent request, long done, long total) {
        Intent intent = broadcast(request, "PROGRESS");
        intent.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
        intent.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void send(Intent request, String what, String errorMessage) {
        Intent intent = broadcast(request, what);
        if (errorMessage != null)
            intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", errorMessage);
        if ("DOWNLOADED".equals(what)) {
            // Only DOWNLOADED carries the autoplay flag and PendingIntent from the request; the
            // other broadcasts never include them.
            intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
            PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null)
                intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private Intent broadcast(Intent request, String what) {
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_CACHE_FILENAME, request.getStringExtra(EXTRA_CACHE_FILENAME));
        return intent;
    }
}
