/*
 * Static helpers that the player, playlist and track-info tests share to drive the app without a
 * device. A test calls reset in setUp and then starts its activities. runStartedServices takes
 * each queued service start from the shadow application and handles it on the test thread. idle
 * then runs the main looper, so local broadcasts and posted callbacks reach the receivers
 * registered with record. waitFor covers work on other threads by idling and polling until a
 * condition holds, and serve with url gives a loopback HTTP source with a fixed body.
 */
package com.galberia.hainistuiwimboharmonize;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Plays the system for the tests: runs the IntentServices the app starts, waits for work on other
 * threads, records local broadcasts, and serves files over HTTP on loopback.
 */
final class Host {
    private Host() {
    }

    /**
     * Drops what earlier tests left in the process's static registries: the local broadcast
     * manager with its receivers, and the registered cache maps.
     */
    static void reset() throws Exception {
        // Each pair is a class and the name of one of its static fields. Nulling the broadcast
        // manager's instance makes the next getInstance build a fresh one, which drops every
        // receiver earlier tests registered through record. A renamed field makes getDeclaredField
        // throw NoSuchFieldException, so setUp fails rather than leaking state.
        for (Object[] f : new Object[][]{ { LocalBroadcastManager.class, "mInstance" }, { AudioCacheService.class, "sCacheMaps" } }) {
            java.lang.reflect.Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            // The target is null because both fields are static.
            field.set(null, null);
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        // Runs every task already queued on the main looper. This delivers broadcasts sent through
        // LocalBroadcastManager, which posts them there instead of calling receivers at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 10 ms for at most 10 seconds, idling each round so callbacks posted by
        // background work can run before the condition is checked on this thread.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
            if (condition.call())
                return;
        }
        // One last check after the deadline, so a condition that became true during the final
        // sleep still passes; otherwise the assertion fails with "timed out".
        assertTrue("timed out", condition.call());
    }

    /**
     * Runs every started IntentService of the app on this thread, as the system would, until none
     * is left; returns the started intents it does not run (other services).
     */
    static List<Intent> runStartedServices() {
        List<Intent> others = new ArrayList<Intent>();
        // getNextStartedService removes the intent from the shadow queue. A service started while
        // another is being handled joins the queue and is taken by this same loop, which ends only
        // when the queue is empty.
        for (Intent i = shadowOf(app()).getNextStartedService(); i != null; i = shadowOf(app()).getNextStartedService()) {
            // Every started intent must name its component; an implicit intent has none and would
            // throw a NullPointerException here.
            String name = i.getComponent().getClassName();
            // Each branch builds the service, runs onCreate and calls onHandleIntent directly on
            // this thread. This skips onStartCommand and the IntentService worker thread, so the
            // work is finished before the next line.
            if (name.equals(FileDownloader.class.getName()))
                Robolectric.buildService(FileDownloader.class, i).create().get().onHandleIntent(i);
            else if (name.equals(AudioCacheLoader.class.getName()))
                Robolectric.buildService(AudioCacheLoader.class, i).create().get().onHandleIntent(i);
            else if (name.equals(AudioCacheSaver.class.getName()))
                Robolectric.buildService(AudioCacheSaver.class, i).create().get().onHandleIntent(i);
            else if (name.equals(AudioCacheUpdater.class.getName()))
                Robolectric.buildService(AudioCacheUpdater.class, i).create().get().onHandleIntent(i);
            else if (name.equals(Audioplayer_1580605928_12569bb6d3_PlaylistManager.class.getName()))
                Robolectric.buildService(Audioplayer_1580605928_12569bb6d3_PlaylistManager.class, i).create().get().onHandleIntent(i);
            else if (name.equals(Audioplayer_1580605932_7bffe2a776_PlaylistManager.class.getName()))
                Robolectric.buildService(Audioplayer_1580605932_7bffe2a776_PlaylistManager.class, i).create().get().onHandleIntent(i);
            else if (name.equals(Audioplayer_1580605936_6645c6fbbd_PlaylistManager.class.getName()))
                Robolectric.buildService(Audioplayer_1580605936_6645c6fbbd_PlaylistManager.class, i).create().get().onHandleIntent(i);
            else
                others.add(i);
            // Delivers the broadcasts this service sent before the next service runs, so receivers
            // see them in start order.
            idle();
        }
        // Intents for any other service, for example the audio service, are returned in start
        // order for the caller to run itself.
        return others;
    }

    /**
     * Records the local broadcasts whose actions start with prefix.
     */
    static List<Intent> record(String prefix, String... actions) {
        // The returned list stays live: later broadcasts keep appending to it while the main
        // looper is idled. The receiver is never unregistered; only reset removes it.
        final List<Intent> seen = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(prefix + action);
        // An intent with no category still matches this filter, and one that carries the default
        // category matches too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        }, filter);
        return seen;
    }

    static List<String> actions(List<Intent> intents) {
        List<String> names = new ArrayList<String>();
        for (Intent i : intents)
            names.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
        return names;
    }

    /**
     * An HTTP server on loopback serving body with the content type at every path.
     */
    static HttpServer serve(final String contentType, final byte[] body) throws IOException {
        // Port 0 lets the system pick a free port and backlog 0 takes the default. The socket
        // listens only on loopback.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The root context matches every request path, so all paths get the same body.
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // An empty body gives length 0, which HttpServer takes as chunked output with no data,
            // not as "no body" (that would be -1).
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // Requests are then served on the server's own thread until the caller stops it.
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
