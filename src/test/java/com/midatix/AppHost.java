/*
 * Keeps one Service per class, so the app's binds, its started intents and the tests all reach the
 * same object. run pumps the app: it alternates idling the main looper with handing queued start
 * intents to onStartCommand until none remain. runUntil repeats that while polling for work
 * finishing on other threads. Construction comes first, since it sets the media info, mounts
 * storage and wires both binds.
 */
package com.midatix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The part of Android that Robolectric leaves to its user: it creates each service the app starts
 * or binds once, hands bindService the service's binder, gives every started intent to its
 * service's onStartCommand, gives the media player its media info (60 s per source) and mounts the
 * shared storage. It holds no app logic; the app start and the tests share it.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name; each entry has already been created and had onCreate called.
     */
    private final Map<String, Service> services = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    /**
     * Each delivered start gets the next id, the first being 1.
     */
    private int startId;

    AppHost() {
        // MediaInfo takes a duration and a preparation delay: every source lasts 60,000 ms and is
        // prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // isBind compares with filterEquals, so a started intent with this same action, data,
        // component and categories is skipped as a bind too.
        bindable(new Intent("com.midatix.audio.action.START", null, app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));
    }

    /**
     * Starts an activity as Android does, through its whole start-up, and runs what it starts.
     */
    <T extends Activity> T start(Class<T> type) {
        return launch(type).get();
    }

    <T extends Activity> ActivityController<T> launch(Class<T> type) {
        // setup takes the activity through create, start, resume and becoming visible; run then
        // serves what it started.
        ActivityController<T> controller = Robolectric.buildActivity(type, new Intent(Intent.ACTION_MAIN).setClass(app, type)).setup();
        run();
        return controller;
    }

    /**
     * The one instance of a service, created on first use.
     */
    <T extends Service> T service(Class<T> type) {
        return type.cast(services.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type).create().get()));
    }

    private void bindable(Intent intent) {
        try {
            // The service is created and its onBind called now, before any activity asks to bind.
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
            bindIntents.add(intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Hands the intents started so far to their services and runs the main thread's work.
     */
    void run() {
        Intent intent;
        // peek at the loop's end leaves the intent queued for the next round, which repeats while
        // onStartCommand or its posted work starts more services.
        do {
            // The first idle flushes posted work that may start services; the second runs what
            // those starts posted.
            shadowOf(Looper.getMainLooper()).idle();
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (isBind(intent)) {
                    continue;
                }
                try {
                    Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    service(type).onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    /**
     * Robolectric lists bindService's intents with the started ones; a bind starts nothing.
     */
    private boolean isBind(Intent intent) {
        for (Intent bindIntent : bindIntents) {
            if (bindIntent.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the app, services' worker threads included, until the condition holds or 10 s pass.
     */
    boolean runUntil(BooleanSupplier condition) {
        // The limit is wall-clock time, since the awaited work may run on real threads.
        long end = System.currentTimeMillis() + 10000;
        run();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // Sleeping lets worker threads progress between rounds of main-thread work.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the wait counts as failed.
                Thread.currentThread().interrupt();
                return false;
            }
            run();
        }
        return true;
    }
}
