/*
 * Holds one parsed status reply, filled field by field by ShoutcastInfoTask.parseStatus; the
 * shared empty instance has zero counts and an empty title, so getDescription gives "" rather than
 * null.
 */
package com.midatix;

/**
 * A live stream server's status: online (non-zero when the source is up), listeners, bitrate in
 * kbps and the song playing.
 */
final class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String songTitle = "";

    /**
     * The one "no status" value; callers compare against it by reference.
     */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    String getDescription() {
        return songTitle;
    }
}
