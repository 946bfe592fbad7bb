/*
 * Base for the background lookups of track details: subclasses fix the parameter and result types,
 * and those reading tags through MediaMetadataRetriever share readTags.
 */
package com.midatix;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Looks up a track's details in the background and hands them to the screen.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    interface OnTaskCompleted {
        /**
         * info is null when the track's tags could not be read.
         */
        void onTaskCompleted(AudioItem info);
    }

    /**
     * The tags that the retriever has read, or null when it has none.
     */
    static AudioItem readTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Null comes back only when all four tags are missing; a file with just a year gives an
        // item whose title is null.
        if (title == null && artist == null && album == null && year == null) {
            return null;
        }
        // The other constructor arguments are empty strings and ASSET; the item only carries the
        // four tags.
        AudioItem info = new AudioItem("", title, "", AudioItem.Source.ASSET);
        info.artist = artist;
        info.album = album;
        info.year = year;
        return info;
    }
}
