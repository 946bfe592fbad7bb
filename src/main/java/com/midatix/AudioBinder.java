/*
 * Keeps only a weak reference, so a client that holds the binder does not keep the service alive.
 */
package com.midatix;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service in this process.
 */
public class AudioBinder<T extends Service> extends Binder {
    final WeakReference<T> serviceReference;

    AudioBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
