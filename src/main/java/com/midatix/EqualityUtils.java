/*
 * Null-tolerant equality, used by Playlist.matches to compare ids and owner names.
 */
package com.midatix;

final class EqualityUtils {
    private EqualityUtils() {
    }

    /**
     * Two nulls are equal; otherwise equals decides.
     */
    static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
