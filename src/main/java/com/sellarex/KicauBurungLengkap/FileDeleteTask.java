/*
 * An AsyncTask that tries each path on a worker thread, folds the outcomes into one Boolean and
 * hands it to the optional callback on the main thread.
 */
package com.sellarex.KicauBurungLengkap;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and reports back on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Receives the result on the main thread.
     */
    public interface DeleteCallback {
        /**
         * @param result true when none of the files is left
         */
        void onComplete(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Starts true and only ever turns false, so one leftover file fails the whole run, and an
        // empty path list reports true.
        boolean result = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that is already gone counts as deleted: the caller only wants it gone.
            if (!file.delete() && file.exists()) {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A null callback is allowed: the files are still deleted and the result is dropped.
        if (callback != null) {
            callback.onComplete(result);
        }
    }
}
