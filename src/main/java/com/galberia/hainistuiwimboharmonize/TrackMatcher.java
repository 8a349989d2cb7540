/*
 * Runs each lookup as a blocking HTTP GET on a new thread of its own and posts the outcome back to
 * the main looper. match and fetchTrackInfo differ only in the path they build and how they parse
 * the body; both go through request. A 404 becomes a null answer, while any other failure goes to
 * Listener.onFailure with one of three codes and is then followed by the failure Runnable. The
 * base URL is read once, in the constructor, so a changed setting only affects instances created
 * afterwards.
 */
package com.galberia.hainistuiwimboharmonize;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the music metadata web service, over HTTP, for the recording that best matches a track
 * title, and for a recording's track info. Its address is the "metadata_service_url" setting,
 * R.string.metadata_service_url by default. Answers arrive on the main thread.
 */
public class TrackMatcher {
    public interface Listener {
        void onMatch(ItemScore itemScore);

        /**
         * mbid: the recording asked for, or for a title match the title searched.
         * recoveryStrategy: -1 service unreachable, -2 bad answer, -3 timed out.
         */
        void onFailure(String mbid, int recoveryStrategy);
    }

    /**
     * Failure codes passed as recoveryStrategy; request picks one from the type of the exception.
     */
    static final int UNREACHABLE = -1;
    static final int BAD_ANSWER = -2;
    static final int TIMED_OUT = -3;

    private interface Answer {
        void on(String body);
    }

    private final String baseUrl;
    private final Listener listener;
    private final Runnable failure;
    /**
     * Bound to the main looper, so answers and failures reach callers on the UI thread whichever
     * thread built this object.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * failure runs after listener.onFailure, for either request.
     */
    TrackMatcher(Context context, Listener listener, Runnable failure) {
        String url = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("metadata_service_url", context.getString(R.string.metadata_service_url));
        this.baseUrl = url.endsWith("/") ? url : url + "/";
        this.listener = listener;
        this.failure = failure;
    }

    void match(String title) {
        request("match?title=" + encode(title), title, new Answer() {
            @Override
            public void on(String body) {
                // A 404 arrives here as a null body and is reported as onMatch(null), not as a
                // failure.
                listener.onMatch(body != null ? ItemScore.parse(body) : null);
            }
        });
    }

    void fetchTrackInfo(String mbid, final TrackInfoListener infoListener) {
        request("recording/" + encode(mbid), mbid, new Answer() {
            @Override
            public void on(String body) {
                infoListener.onTrackInfo(body != null ? TrackInfo.parse(body) : null);
            }
        });
    }

    /**
     * A null value becomes an empty parameter; for example, match(null) requests "match?title=".
     * UTF-8 is always supported, so the checked exception is rethrown unchecked.
     */
    private static String encode(String s) {
        try {
            return URLEncoder.encode(s != null ? s : "", "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * GETs path on a worker thread; answer gets the body, or null when the service has no such
     * entry (404).
     */
    private void request(final String path, final String id, final Answer answer) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code;
                try {
                    final String body = get(baseUrl + path);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            answer.on(body);
                        }
                    });
                    // Returning here keeps a successful request from falling through to the
                    // failure post below.
                    return;
                } catch (SocketTimeoutException e) {
                    // SocketTimeoutException is itself an IOException, so it has to be caught
                    // before the general case to be reported as TIMED_OUT.
                    code = TIMED_OUT;
                } catch (IOException e) {
                    // Any status other than 200 or 404 throws BadAnswer; every other IOException,
                    // such as a refused connection, counts as unreachable.
                    code = (e instanceof BadAnswer) ? BAD_ANSWER : UNREACHABLE;
                }
                final int recoveryStrategy = code;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(id, recoveryStrategy);
                        failure.run();
                    }
                });
            }
        }).start();
    }

    private static class BadAnswer extends IOException {
        BadAnswer(String message) {
            super(message);
        }
    }

    private static String get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Allows at most 5 seconds to connect and 10 seconds of waiting on a read; going past
        // either raises SocketTimeoutException.
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        try {
            int status = c.getResponseCode();
            // Checked before the body is read, so a 404 returns null instead of reading the error
            // stream.
            if (status == HttpURLConnection.HTTP_NOT_FOUND)
                return null;
            if (status != HttpURLConnection.HTTP_OK)
                throw new BadAnswer("HTTP " + status);
            InputStream in = c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the body in 4096-byte chunks until read returns -1, then decodes it whole as
            // UTF-8, so multibyte characters split across chunks stay intact.
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer))
                out.write(buffer, 0, n);
            in.close();
            return out.toString("UTF-8");
        } finally {
            // Runs on every path, including the null return and thrown exceptions.
            c.disconnect();
        }
    }
}
