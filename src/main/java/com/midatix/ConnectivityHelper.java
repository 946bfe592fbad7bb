/*
 * Answers whether a network is connected and whether it is unmetered, through a static application
 * context that init must set before either query runs.
 */
package com.midatix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network state; the app's screen and cache service hand it their context first.
 */
final class ConnectivityHelper {
    private static Context appContext;

    private ConnectivityHelper() {
    }

    static void init(Context context) {
        // The application context is kept rather than the caller's, so no screen is held by the
        // static field.
        appContext = context.getApplicationContext();
    }

    static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    /**
     * Downloads that start on their own, such as an interrupted one, wait for an unmetered network.
     */
    static boolean isDownloadAllowed() {
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // If the manager is null, isAvailable returns false first, so isActiveNetworkMetered is
        // never reached on a null manager.
        return isAvailable() && !manager.isActiveNetworkMetered();
    }
}
