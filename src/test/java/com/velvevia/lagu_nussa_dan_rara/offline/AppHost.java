/*
 * Test scaffolding that stands in for the system under Robolectric so that the app's services
 * actually run. The constructor clears leftover static state, creates the services and registers
 * their binders. step drains the intents started since the last call into onStartCommand and then
 * runs the pending main-looper tasks. settle and waitFor call step in a loop, sleeping briefly
 * between idle rounds so background threads can post their results.
 */
package com.velvevia.lagu_nussa_dan_rara.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android system's part for the app under Robolectric, which records started and bound
 * services but runs none: it creates each service once, hands the bound services' binders to
 * bindService, delivers every started intent to its service, and runs the main looper.
 */
public final class AppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(this.app);
    /**
     * Keyed by class name; service() creates each service at most once per host, so started
     * intents and binds reach the same instance.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Increases with each delivered intent, so the first start id is 1, as the system numbers
     * them.
     */
    private int startId;

    /**
     * Creates the services that the screen binds, so that bindService reaches them. Robolectric
     * keeps one default binder for any intent: it is AudioService's, which the screen binds with
     * several actions; AudioCacheService is bound with its START action. Each test is a fresh
     * process: the statics that outlive Robolectric's per-test application (the support library's
     * LocalBroadcastManager with earlier screens' receivers, the playlist manager's playlist, the
     * cache registry) start empty.
     */
    public AppHost() {
        // Drops the shared LocalBroadcastManager, so the next getInstance builds a new one without
        // receivers left over from earlier tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Audioplayer_1594093708_c08eec4237_PlaylistManager.setCurrentPlaylist(null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        Service audio = this.service(AudioService.class);
        // The ComponentName overload registers the default binder that every bindService call
        // receives.
        this.shadowApp.setComponentNameAndServiceForBindService(
                new ComponentName(this.app, AudioService.class),
                audio.onBind(new Intent(this.app, AudioService.class)));
        // The intent-specific binder is matched by action as well as by component, so only a bind
        // with this exact START action receives the cache service's binder.
        Intent cacheIntent = new Intent("com.example.lagu_nussa_dan_rara.offline.AudioCache.action.START",
                null, this.app, AudioCacheService.class);
        this.shadowApp.setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                new ComponentName(this.app, AudioCacheService.class),
                this.service(AudioCacheService.class).onBind(cacheIntent));
    }

    /**
     * The running instance of the service, created on first use.
     */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        Service service = this.services.get(serviceClass.getName());
        if (service == null) {
            // create() runs onCreate before the service is stored and handed out.
            service = Robolectric.buildService(serviceClass).create().get();
            this.services.put(serviceClass.getName(), service);
        }
        return (T) service;
    }

    /**
     * Delivers the started intents and runs the main looper once; true when anything ran.
     */
    public boolean step() {
        boolean worked = false;
        Intent intent;
        while ((intent = this.shadowApp.getNextStartedService()) != null) {
            try {
                Service service = this.service(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                service.onStartCommand(intent, 0, ++this.startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            worked = true;
        }
        // Idling runs every task already queued on the main looper, including ones posted by
        // background threads since the last step.
        if (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).idle();
            worked = true;
        }
        return worked;
    }

    /**
     * Runs until nothing has happened for a quarter of a second (background work included), or
     * ten seconds have passed.
     */
    public void settle() {
        // Absolute deadline of ten seconds; the loop also ends once 250 ms pass without a step
        // doing any work.
        long end = System.nanoTime() + 10_000_000_000L;
        long quietSince = System.nanoTime();
        while ((System.nanoTime() - quietSince) < 250_000_000L && System.nanoTime() < end) {
            if (this.step()) {
                quietSince = System.nanoTime();
            } else {
                // An idle round sleeps 10 ms so that download and worker threads can make progress
                // before the next check.
                sleep();
            }
        }
    }

    /**
     * Runs until the condition holds; fails after ten seconds.
     */
    public void waitFor(BooleanSupplier condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        // The condition is checked first, so a condition that already holds returns without any
        // step.
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting");
            }
            if (!this.step()) {
                sleep();
            }
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(10L);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that Thread.sleep cleared.
            Thread.currentThread().interrupt();
        }
    }
}
