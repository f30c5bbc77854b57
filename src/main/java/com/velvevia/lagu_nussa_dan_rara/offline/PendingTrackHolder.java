/*
 * Declares only the listener type for cache status changes: one call per change, with the track's
 * fromUri and its new status.
 */
package com.velvevia.lagu_nussa_dan_rara.offline;

/**
 * Something that holds tracks pending in the cache and reports their status changes.
 */
public interface PendingTrackHolder
{
    /**
     * Told of every change to a track's cache status, including its cached flag.
     */
    interface CacheStatusListener
    {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }
}
