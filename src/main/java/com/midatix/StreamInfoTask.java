/*
 * On a worker thread the retriever opens the URL and TrackInfoTask.readTags collects its tags;
 * onPostExecute passes the item, or null, to the listener on the main thread.
 */
package com.midatix;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote file's tags from its URL.
 */
class StreamInfoTask extends TrackInfoTask<String, AudioItem> {
    private final OnTaskCompleted onTaskCompleted;

    StreamInfoTask(OnTaskCompleted onTaskCompleted) {
        this.onTaskCompleted = onTaskCompleted;
    }

    @Override
    protected AudioItem doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A source that can't be opened or read throws a RuntimeException and, like a file
            // without tags, gives null.
            return null;
        } finally {
            try {
                // release runs on every path to free the retriever; its IOException is only
                // printed.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(AudioItem info) {
        onTaskCompleted.onTaskCompleted(info);
    }
}
