/*
 * Reads an asset track's tags in the background. doInBackground points a MediaMetadataRetriever at
 * the descriptor's byte range, the inherited readTags builds the AudioItem, and onPostExecute
 * passes the result, null on failure, to the callback.
 */
package com.midatix;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's tags through its file descriptor, which it closes.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, AudioItem> {
    private final OnTaskCompleted onTaskCompleted;

    AssetInfoTask(OnTaskCompleted onTaskCompleted) {
        this.onTaskCompleted = onTaskCompleted;
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because an asset can share one file with others inside
            // the package; the bare descriptor alone would read the wrong bytes.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A source the retriever cannot read gives null instead of an exception.
            return null;
        } finally {
            try {
                retriever.release();
                descriptor.close();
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
