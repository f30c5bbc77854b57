package com.velvevia.lagu_nussa_dan_rara.offline;

/**
 * One entry of the audio cache map.
 */
public class CacheItem
{
    public enum Status
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean cached;
    public Status status = Status.NONE;
    public String fileName = "";

    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
