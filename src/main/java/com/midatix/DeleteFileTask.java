/*
 * Runs File.delete off the main thread, then passes its result to the callback on the main thread.
 */
package com.midatix;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports whether it is gone.
 */
class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onDeleteResult(boolean deleted);
    }

    private final DeleteCallback callback;

    DeleteFileTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // False when the file does not exist or could not be removed; only the first path is used.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleteResult(deleted);
    }
}
