/*
 * Holds the per-track record that the audio cache map stores and saves: a cached flag, a status,
 * the cached file's name and a playback position. Users set the fields directly, and nothing here
 * keeps cached, status and fileName in step, so callers must do that.
 */
package com.velvevia.lagu_nussa_dan_rara.offline;

import java.io.Serializable;

/**
 * One entry of the audio cache map: whether the track's file is cached, where the track stands
 * (download or playback), the name of its file in the cache directory and the playback progress.
 * It is saved with the map, so it is serializable.
 */
public class CacheItem implements Serializable
{
    /**
     * Fixed, so a saved map still deserializes after compatible edits to the class; changing it
     * makes maps saved earlier unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The download states (QUEUED to ERROR, READY when a cached file is at hand) and the playback
     * states (PLAYING to STOPPED) that the service and the screen record for a track.
     */
    public enum Status
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean cached;
    public Status status = Status.NONE;
    /**
     * The name of the cached file within AudioCacheMap.getDirectory(), or "" when there is none.
     */
    public String fileName = "";
    /**
     * The playback position kept for the track; only AudioCacheMap sets it.
     */
    int progress;

    /**
     * A new item that is not cached, has no file and has status NONE.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
