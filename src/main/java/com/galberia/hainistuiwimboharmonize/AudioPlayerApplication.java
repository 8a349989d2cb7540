/*
 * Application subclass that hands itself to NetworkChecker.init once, when the process starts.
 */
package com.galberia.hainistuiwimboharmonize;

import android.app.Application;

/**
 * The app's process: gives NetworkChecker the context it asks the system with.
 */
public class AudioPlayerApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkChecker.init(this);
    }
}
