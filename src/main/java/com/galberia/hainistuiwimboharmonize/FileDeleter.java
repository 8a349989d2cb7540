/*
 * Runs File.delete on each given path in an AsyncTask and passes the combined outcome to an
 * optional callback.
 */
package com.galberia.hainistuiwimboharmonize;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports once, on the main thread, whether all of them
 * are gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultCallback {
        void onResult(boolean success);
    }

    private final DeleteResultCallback callback;

    public FileDeleter(DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File f = new File(path);
            // A missing file counts as deleted. One failed delete makes the result false, but the
            // loop still tries the rest, and an empty path list gives true.
            if (f.exists() && !f.delete())
                success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null)
            callback.onResult(success);
    }
}
