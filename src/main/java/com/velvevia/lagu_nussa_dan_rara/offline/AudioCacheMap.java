/*
 * Callers create entries through setStatus, setCached, setFilePath or setItemProgress, which add a
 * missing URI and may evict old ones; getters and setProgress never add one. Eviction and file
 * deletion both happen in trim, which obtain calls before adding an entry and mergeFrom calls
 * after copying. Deletions finish on a FileDeleteTask and report through deleteListener. Status
 * changes are reported after the lock is released, so the listener runs without the map's lock
 * held.
 */
package com.velvevia.lagu_nussa_dan_rara.offline;

import android.net.Uri;
import android.os.Environment;

import com.velvevia.lagu_nussa_dan_rara.R;

import java.io.File;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache map of one cache file: a CacheItem per track URI, kept in least-recently-used order
 * and bounded by its size. Over that size the oldest entries that are not downloading are dropped
 * and their files deleted. Every change of an item's status or cached flag goes to
 * statusListener. AudioCacheSaver writes it with Java serialization, so the listeners, which the
 * service attaches again, are transient. Its methods lock the map, because the saver and updater
 * read and change it on their own threads.
 */
public class AudioCacheMap implements Serializable
{
    public interface CacheDeleteListener
    {
        void onDeleteResult(String fromUri, String toPath, boolean success);
    }

    private static final long serialVersionUID = 1L;

    /**
     * A shared map that stands for "no map"; the service replaces it with a map of its own.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public transient PendingTrackHolder.CacheStatusListener statusListener;
    public transient CacheDeleteListener deleteListener;

    /**
     * The most entries trim keeps. It is fixed at construction and serialized with the map.
     */
    private final int size;
    /**
     * Access order, so that iteration starts at the least recently used entry.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(final int size, final CacheDeleteListener deleteListener)
    {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * Copies the other map's entries into this one. Where both hold a URI, the other's entry
     * wins: the callers merge the map that was in use into one just loaded or retired, so the
     * other holds the later state.
     */
    public void mergeFrom(final AudioCacheMap other)
    {
        // Entries are copied under the other map's lock and inserted under this map's lock in a
        // second step, so the two locks are never held together. The copies share no CacheItem
        // objects with the other map.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other)
        {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
            {
                CacheItem source = entry.getValue();
                CacheItem copy = new CacheItem();
                copy.cached = source.cached;
                copy.status = source.status;
                copy.fileName = source.fileName;
                copy.progress = source.progress;
                copies.put(entry.getKey(), copy);
            }
        }
        synchronized (this)
        {
            // putAll on an access-ordered map moves URIs already present to the newest end, so
            // trim then drops the entries neither map used recently.
            items.putAll(copies);
            trim(size);
        }
    }

    public synchronized boolean contains(final String fromUri)
    {
        // containsKey does not count as an access, so it leaves the order unchanged.
        return items.containsKey(fromUri);
    }

    /**
     * The live entry for the URI, or an empty item when the map has none.
     */
    public synchronized CacheItem getItem(final String fromUri)
    {
        // Because the map is in access order, this get, like every get here, marks the entry as
        // most recently used, so reading a track also shields it from eviction.
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(final String fromUri)
    {
        CacheItem item = items.get(fromUri);
        // A URI the map does not hold reads as NONE and is not added.
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public void setStatus(final String fromUri, final CacheItem.Status status)
    {
        boolean changed;
        synchronized (this)
        {
            CacheItem item = obtain(fromUri);
            // Because the old status is compared before the write, setting the same status twice
            // reports only once.
            changed = item.status != status;
            item.status = status;
        }
        if (changed)
        {
            // The report is made outside the synchronized block, so a slow listener does not keep
            // other threads out of the map.
            reportStatus(fromUri, status);
        }
    }

    /**
     * A change of the cached flag is reported with the item's status, so that it too marks the
     * map as changed.
     */
    public void setCached(final String fromUri, final boolean cached)
    {
        CacheItem.Status status = null;
        synchronized (this)
        {
            CacheItem item = obtain(fromUri);
            // Only a real change is recorded and reported; setting the flag to its current value
            // does nothing beyond creating the entry.
            if (item.cached != cached)
            {
                item.cached = cached;
                status = item.status;
            }
        }
        if (status != null)
        {
            reportStatus(fromUri, status);
        }
    }

    public synchronized boolean isCached(final String fromUri)
    {
        CacheItem item = items.get(fromUri);
        return item != null && item.cached;
    }

    /**
     * Files live in getDirectory(), so only the name is kept; the map then stays valid if the
     * storage's path changes.
     */
    public synchronized void setFilePath(final String fromUri, final String path)
    {
        // Only the last path segment is kept; for example ".../Music/abc_song.mp3" is stored as
        // "abc_song.mp3", and getFilePath rebuilds the full path against getDirectory().
        obtain(fromUri).fileName = new File(path).getName();
    }

    /**
     * The path of the file kept for the URI key. The key may also be the file's own name, as
     * CacheSyncTask passes CacheItem.fileName. Gives "" when neither is known.
     */
    public synchronized String getFilePath(final String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            for (CacheItem candidate : items.values())
            {
                // The scan is linear over all entries and takes the first match. The length check
                // keeps entries without a file from matching an empty key.
                if (candidate.fileName.length() > 0 && candidate.fileName.equals(key))
                {
                    item = candidate;
                    break;
                }
            }
        }
        if (item != null && item.fileName.length() > 0)
        {
            return new File(getDirectory(), item.fileName).getPath();
        }
        return "";
    }

    public synchronized String getFileName(final String fromUri)
    {
        CacheItem item = items.get(fromUri);
        return item != null ? item.fileName : "";
    }

    /**
     * A path in getDirectory() where no file is yet, for a new download of the URI: the URI's last
     * path segment behind a hash of the whole URI, so that tracks with the same name on different
     * servers do not clash, and a count when an earlier file of the URI is still there.
     */
    public String getTempPath(final String fromUri)
    {
        String name = Uri.parse(fromUri).getLastPathSegment();
        // Characters other than letters, digits, dot, underscore and hyphen become underscores. A
        // URI with no last segment is named "audio".
        name = (name == null || name.length() == 0) ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        String base = Integer.toHexString(fromUri.hashCode()) + "_" + (dot > 0 ? name.substring(0, dot) : name);
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), base + extension);
        // The count starts at 1, giving "<hash>_My_Song-1.mp3", then "-2" and so on, until a name
        // is free. The file itself is not created here.
        for (int count = 1; file.exists(); count++)
        {
            file = new File(getDirectory(), base + "-" + count + extension);
        }
        return file.getPath();
    }

    /**
     * The app's own music folder on external storage, where it needs no permission and which goes
     * with the app. The callers hold no Context, so the path is the one that
     * Context.getExternalFilesDir(DIRECTORY_MUSIC) gives, built from the app's package, which is
     * R's.
     */
    public String getDirectory()
    {
        File appDirectory = new File(Environment.getExternalStorageDirectory(), "Android/data/" + R.class.getPackage().getName());
        return new File(appDirectory, "files/" + Environment.DIRECTORY_MUSIC).getPath();
    }

    /**
     * Progress alone starts no entry: a track the map does not know has no progress to keep.
     */
    public synchronized void setProgress(final String fromUri, final int progress)
    {
        // This get also counts as an access and moves the entry to the newest end.
        CacheItem item = items.get(fromUri);
        if (item != null)
        {
            item.progress = progress;
        }
    }

    public void setItemProgress(final String fromUri, final int progress, final CacheItem.Status status)
    {
        synchronized (this)
        {
            // The entry is created here if it is missing, so setStatus below finds it and reports
            // only if the status actually changes.
            obtain(fromUri).progress = progress;
        }
        setStatus(fromUri, status);
    }

    /**
     * The entry for the URI, added when it is missing after room is made for it, so that the new
     * entry itself is never the one dropped. The caller holds the lock.
     */
    private CacheItem obtain(final String fromUri)
    {
        CacheItem item = items.get(fromUri);
        if (item == null)
        {
            // Example: with a size of 3 and three finished entries, a new URI trims the map to 2
            // by dropping the oldest, then becomes the third entry. Queued and downloading entries
            // are skipped, so the map can end up above its size.
            trim(size - 1);
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * Drops the least recently used entries until at most limit are left. Queued and downloading
     * entries are passed over, because a download still writes their files.
     */
    private void trim(final int limit)
    {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // The loop ends when enough entries are gone or the iterator runs out; entries passed over
        // stay in their place. Removing through the iterator keeps the iteration valid.
        while (items.size() > limit && iterator.hasNext())
        {
            Map.Entry<String, CacheItem> entry = iterator.next();
            CacheItem.Status status = entry.getValue().status;
            if (status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING)
            {
                iterator.remove();
                // The file goes with its entry, so no untracked download stays in getDirectory().
                deleteFile(entry.getKey(), entry.getValue().fileName);
            }
        }
    }

    /**
     * Deletes a dropped entry's file in the background and reports the result to the delete
     * listener attached at that time.
     */
    private void deleteFile(final String fromUri, final String fileName)
    {
        final String path = new File(getDirectory(), fileName).getPath();
        // An entry with no file name, or whose file is already gone, deletes nothing and reports
        // nothing to the listener.
        if (fileName.length() > 0 && new File(path).exists())
        {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback()
            {
                @Override
                public void onResult(final boolean success)
                {
                    // The listener is read when the task reports, not when the deletion is
                    // scheduled, so a listener attached in between still hears the result.
                    CacheDeleteListener listener = deleteListener;
                    if (listener != null)
                    {
                        listener.onDeleteResult(fromUri, path, success);
                    }
                }
            }).execute(path);
        }
    }

    private void reportStatus(final String fromUri, final CacheItem.Status status)
    {
        // The listener is read once into a local, so the null check and the call use the same
        // listener even if another thread replaces it.
        PendingTrackHolder.CacheStatusListener listener = statusListener;
        if (listener != null)
        {
            listener.onStatusChanged(fromUri, status);
        }
    }
}
