package com.velvevia.lagu_nussa_dan_rara.offline;

/**
 * Something that holds tracks pending in the cache and reports their status changes.
 */
public interface PendingTrackHolder
{
    interface CacheStatusListener
    {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }
}
