/*
 * A plain mutable record whose fields start as an empty path, not downloaded, state NONE, length 0
 * and index -1.
 */
package com.midatix;

/**
 * One cache entry: where its file goes, whether it is downloaded, its state and its length.
 */
final class CacheItem {
    enum CacheItemState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    String path = "";
    boolean downloaded;
    CacheItemState state = CacheItemState.NONE;
    int length;
    /**
     * The list position of the entry's track, -1 when not known.
     */
    int index = -1;

    /**
     * Returns the same shared instance on every call rather than a new one.
     */
    static CacheItem empty() {
        return EMPTY;
    }
}
