/*
 * Stores the cache map on the IntentService worker thread. The map arrives parcelled in the start
 * intent and is written with AudioCacheMap.write into a private file. A broadcast whose action
 * ends in SAVED, CANCELLED or ERROR then names the file. As in the loader, a CANCEL that
 * onStartCommand sees marks every save handled afterwards as CANCELLED, including saves queued
 * before it.
 */
package com.midatix;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to FILENAME in internal storage and reports SAVED or ERROR with the
 * file name; CANCEL drops the saves that are waiting.
 */
public class AudioCacheSaver extends IntentService {
    static final String ACTION_CANCEL = "com.midatix.AudioCacheSaver.action.CANCEL";

    /**
     * Written on the main thread and read on the worker thread, hence volatile; nothing resets it
     * for this instance.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        AudioCacheMap cache = intent.getParcelableExtra("com.midatix.extra.AUDIO_CACHE");
        String result = "SAVED";
        if (cancelled) {
            result = "CANCELLED";
        } else {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fName, Context.MODE_PRIVATE)))) {
                cache.write(out);
            } catch (IOException | RuntimeException e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent("com.midatix.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.midatix.extra.FILENAME", fName);
        sendBroadcast(reply);
    }
}
