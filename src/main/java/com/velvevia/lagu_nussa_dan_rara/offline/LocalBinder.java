/*
 * A client reaches the service through serviceRef.get(), which yields null once the service has
 * been collected, so each use must check for null.
 */
package com.velvevia.lagu_nussa_dan_rara.offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of a service that runs in the app's own process. It holds the service weakly, so a
 * client that keeps the binder does not keep a destroyed service alive.
 */
public class LocalBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public LocalBinder(final S service) {
        this.serviceRef = new WeakReference<S>(service);
    }
}
