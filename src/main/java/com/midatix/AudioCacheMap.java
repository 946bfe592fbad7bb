/*
 * Tracks each cached audio source by its URI as a mutable CacheItem holding a path, a downloaded
 * flag, a state, a length and an index. Setters create the entry through obtain, while getters
 * fall back to CacheItem.empty() for an unknown URI and never add one. Only setItemStatus and
 * setItemStatusAt notify the listener, and only when the state really changes. The stream form
 * (write and read) and the Parcel form share one layout: a count, then key, path, downloaded,
 * state name, length and index for each entry.
 */
package com.midatix;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries by source URI. Setting a value creates the entry; a state change is reported
 * to the listener. It goes to the saver and comes from the loader as a Parcelable, and they store
 * it with write and read.
 */
public class AudioCacheMap implements CacheLoader, Parcelable {
    /**
     * The shared map that stands for "no cache"; AudioCacheService replaces it with its own.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * createFromParcel must read the fields in exactly the order writeToParcel writes them; a new
     * field has to be added to both, and to write and read as well.
     */
    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = map.obtain(in.readString());
                item.path = in.readString();
                item.downloaded = in.readInt() != 0;
                // valueOf throws for a name that CacheItemState lacks, so renaming a constant
                // breaks unparcelling and stored files alike.
                item.state = CacheItem.CacheItemState.valueOf(in.readString());
                item.length = in.readInt();
                item.index = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    /**
     * A HashMap, so write and writeToParcel emit entries in no fixed order; read and
     * createFromParcel rebuild the map whatever the order.
     */
    private final Map<String, CacheItem> items = new HashMap<>();
    /**
     * At most one listener; setListener replaces it, and null silences the change reports.
     */
    private CacheListener listener;

    /**
     * Get-or-create. When read or createFromParcel meets the same key twice, the later fields
     * overwrite the earlier ones in the one entry.
     */
    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // Unknown URIs get CacheItem.empty(), so isCached, getItemStatus and getItemPath need no
        // null check.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        return getItem(fromUri).downloaded;
    }

    @Override
    public CacheItem.CacheItemState getItemStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    @Override
    public String getItemPath(String fromUri) {
        return getItem(fromUri).path;
    }

    @Override
    public String getItemName(String fromUri) {
        // Takes the last element of the stored path; if no path is set, a null path makes the File
        // constructor throw NullPointerException.
        return new File(getItemPath(fromUri)).getName();
    }

    /**
     * A file in the cache folder named after the URI's hash and its last path segment.
     */
    @Override
    public String generateItemPath(String fromUri) {
        String name = fromUri.substring(fromUri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCachePath(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getPath();
    }

    @Override
    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.midatix/cache/audio").getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setItemLength(String fromUri, int length) {
        obtain(fromUri).length = length;
    }

    @Override
    public void setItemStatusAt(String fromUri, int index, CacheItem.CacheItemState status) {
        // The index is stored before setItemStatus, so a listener called from there already sees
        // the new index.
        obtain(fromUri).index = index;
        setItemStatus(fromUri, status);
    }

    @Override
    public void setItemStatus(String fromUri, CacheItem.CacheItemState status) {
        CacheItem item = obtain(fromUri);
        // Setting the same status again changes nothing and calls no listener, so repeated updates
        // do not flood it.
        if (item.state != status) {
            item.state = status;
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    }

    @Override
    public void setItemPath(String fromUri, String path) {
        obtain(fromUri).path = path;
    }

    @Override
    public void setItemDownloaded(String fromUri, boolean isDownloaded) {
        obtain(fromUri).downloaded = isDownloaded;
    }

    /**
     * writeUTF throws NullPointerException on a null key or path, so an entry without a path ends
     * in the saver's ERROR reply; read mirrors this field order exactly.
     */
    void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.state.name());
            out.writeInt(item.length);
            out.writeInt(item.index);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = map.obtain(in.readUTF());
            item.path = in.readUTF();
            item.downloaded = in.readBoolean();
            item.state = CacheItem.CacheItemState.valueOf(in.readUTF());
            item.length = in.readInt();
            item.index = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeString(item.state.name());
            out.writeInt(item.length);
            out.writeInt(item.index);
        }
    }
}
