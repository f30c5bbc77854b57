package com.velvevia.lagu_nussa_dan_rara.offline;

/**
 * Declared so the tree compiles; its work is still to come.
 */
public class AudioCacheMap
{
    public interface CacheDeleteListener
    {
        void onDeleteResult(String fromUri, String toPath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public PendingTrackHolder.CacheStatusListener statusListener;
    public CacheDeleteListener deleteListener;

    public AudioCacheMap(final int size, final CacheDeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    public void mergeFrom(final AudioCacheMap other)
    {
        throw new UnsupportedOperationException();
    }

    public boolean contains(final String fromUri)
    {
        throw new UnsupportedOperationException();
    }

    public CacheItem getItem(final String fromUri)
    {
        throw new UnsupportedOperationException();
    }

    public CacheItem.Status getStatus(final String fromUri)
    {
        throw new UnsupportedOperationException();
    }

    public void setStatus(final String fromUri, final CacheItem.Status status)
    {
        throw new UnsupportedOperationException();
    }

    public void setCached(final String fromUri, final boolean cached)
    {
        throw new UnsupportedOperationException();
    }

    public boolean isCached(final String fromUri)
    {
        throw new UnsupportedOperationException();
    }

    public void setFilePath(final String fromUri, final String path)
    {
        throw new UnsupportedOperationException();
    }

    public String getFilePath(final String fromUri)
    {
        throw new UnsupportedOperationException();
    }

    public String getFileName(final String fromUri)
    {
        throw new UnsupportedOperationException();
    }

    public String getTempPath(final String fromUri)
    {
        throw new UnsupportedOperationException();
    }

    public String getDirectory()
    {
        throw new UnsupportedOperationException();
    }

    public void setProgress(final String fromUri, final int progress)
    {
        throw new UnsupportedOperationException();
    }

    public void setItemProgress(final String fromUri, final int progress, final CacheItem.Status status)
    {
        throw new UnsupportedOperationException();
    }
}
