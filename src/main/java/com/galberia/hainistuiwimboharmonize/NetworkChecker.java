/*
 * Reports whether an active network is connected, using a context stored once by init.
 */
package com.galberia.hainistuiwimboharmonize;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the system's connectivity state. AudioPlayerApplication hands it the application
 * context when the process starts.
 */
public final class NetworkChecker {
    private static Context appContext;

    private NetworkChecker() {
    }

    static void init(Context context) {
        // Keeps the application context, so no activity is held by this static field.
        appContext = context.getApplicationContext();
    }

    public static boolean isAvailable() {
        // Before init, or without a connectivity service or an active network, the answer is
        // false.
        if (appContext == null)
            return false;
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
