/*
 * Declares the cache's operations, all keyed by the source URI string: lookups of an entry, its
 * state, path and name, a setter for each field, and a listener that receives state changes with a
 * file name.
 */
package com.midatix;

/**
 * The audio cache: one entry per source URI, with its cached file and state.
 */
interface CacheLoader {
    interface CacheListener {
        void onStatusChanged(String fName, CacheItem.CacheItemState status);
    }

    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    /**
     * Whether the URI's file has been downloaded.
     */
    boolean isCached(String fromUri);

    CacheItem.CacheItemState getItemStatus(String fromUri);

    String getItemPath(String fromUri);

    String getItemName(String fromUri);

    String generateItemPath(String fromUri);

    String getCachePath();

    void setListener(CacheListener listener);

    void setItemLength(String fromUri, int length);

    /**
     * Unlike setItemStatus, this also takes a list index along with the new state.
     */
    void setItemStatusAt(String fromUri, int index, CacheItem.CacheItemState status);

    void setItemStatus(String fromUri, CacheItem.CacheItemState status);

    void setItemPath(String fromUri, String path);

    void setItemDownloaded(String fromUri, boolean isDownloaded);
}
