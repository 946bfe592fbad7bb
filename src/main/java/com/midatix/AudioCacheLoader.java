/*
 * Loads the stored cache map on the IntentService worker thread, one start intent at a time and in
 * order. onStartCommand sees a CANCEL on the main thread before it is queued and raises cancelled,
 * so every load handled after that replies CANCELLED, including loads queued before the cancel.
 * Each reply carries the file name back so that receivers can match it to their request.
 */
package com.midatix;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map from FILENAME in internal storage and reports LOADED with the map as
 * AUDIO_CACHE, or ERROR; a file not written yet loads as an empty map. CANCEL drops the loads that
 * are waiting.
 */
public class AudioCacheLoader extends IntentService {
    static final String ACTION_CANCEL = "com.midatix.AudioCacheLoader.action.CANCEL";

    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread; it is never cleared, so this instance cancels every later load.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fName = intent.getStringExtra("com.midatix.extra.FILENAME");
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.midatix.extra.FILENAME", fName);
        if (cancelled) {
            reply.setAction("com.midatix.AudioCacheLoader.broadcast.CANCELLED");
        } else {
            AudioCacheMap cache;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fName)))) {
                cache = AudioCacheMap.read(in);
            } catch (FileNotFoundException e) {
                cache = new AudioCacheMap();
            } catch (IOException | IllegalArgumentException e) {
                cache = null;
            }
            reply.setAction(cache != null ? "com.midatix.AudioCacheLoader.broadcast.LOADED" : "com.midatix.AudioCacheLoader.broadcast.ERROR");
            reply.putExtra("com.midatix.extra.AUDIO_CACHE", cache);
        }
        sendBroadcast(reply);
    }
}
