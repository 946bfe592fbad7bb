/*
 * Describes one playable track and carries it between components as a Parcelable. Source decides
 * how AudioService opens it: an ASSET through the asset manager under the playlist's folder, any
 * other source by URL, and a LIVE source also refuses seeking. Equality compares url, title,
 * description and source but not the tag fields, and hashCode uses only url, which equal items
 * always share.
 */
package com.midatix;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The url is a file name under the playlist's folder for an asset, and a
 * full URL for a remote file or a live stream. It travels in saved state and intents as a
 * Parcelable.
 */
public class AudioItem implements Parcelable {
    /**
     * Where a track comes from; the track types array names these in lower case.
     */
    public enum Source {
        /**
         * Parcels store name(), so renaming a constant breaks the unparcelling of items already
         * written.
         */
        ASSET, REMOTE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads in the order writeToParcel writes: url, title, description and source name,
            // which go to the constructor, then artist, album and year.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Source.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * One shared instance, so a caller that changes its fields changes them for every other caller
     * of getDefault.
     */
    private static final AudioItem DEFAULT = new AudioItem("", "", "", Source.ASSET);

    String url;
    String title;
    String description;
    String artist;
    String album;
    String year;
    Source source;

    AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    static AudioItem getDefault() {
        return DEFAULT;
    }

    /**
     * Trims the URL and drops a trailing slash, so the same address written two ways compares
     * equal.
     */
    static String normalizeUrl(String url) {
        String normalized = url.trim();
        if (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    static boolean isSameItem(AudioItem first, AudioItem second) {
        // Two nulls count as the same item; a null and a non-null item do not.
        return first == second || (first != null && first.equals(second));
    }

    boolean isAsset() {
        return source == Source.ASSET;
    }

    boolean isRemote() {
        // REMOTE and LIVE both count as remote, so both go to the player by URL.
        return source != Source.ASSET;
    }

    /**
     * Only an address a downloader can fetch is downloadable.
     */
    boolean isDownloadable() {
        // A LIVE item with an https URL counts as downloadable; an rtsp URL or any asset does not.
        return isRemote() && url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return EqualityUtils.areEqual(url, item.url)
                && EqualityUtils.areEqual(title, item.title)
                && EqualityUtils.areEqual(description, item.description)
                && source == item.source;
    }

    @Override
    public int hashCode() {
        // Stays consistent with equals because equal items have equal urls; items that differ only
        // in title share a hash.
        return url != null ? url.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        // name() throws when source is null, so every parcelled item needs a source.
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }
}
