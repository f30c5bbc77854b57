/*
 * Handles one update at a time on the IntentService worker thread, after going to the foreground
 * as AudioCacheSaver does. It prefers the map that AudioCacheService holds for the file, so the
 * in-memory state and the file agree. Otherwise it reads the file with AudioCacheLoader.read, or
 * starts an empty map of the default size when no file exists yet. The change is written back with
 * AudioCacheSaver.write, and the request's own extras are echoed in the answer.
 */
package com.velvevia.lagu_nussa_dan_rara.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.velvevia.lagu_nussa_dan_rara.R;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the service's current one: SET_DOWNLOADED
 * marks KEY as downloaded and cached at PATH in the map of AUDIO_CACHE_FILENAME (the one in memory
 * if it is registered, else the file's) and saves that file. Answers SAVED, CANCELLED (that cache
 * file has been merged into another and deleted) or ERROR, with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    /**
     * AudioCacheService starts this with startForegroundService, which obliges it to go to the
     * foreground for each start; the notification goes when the service stops.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        startForeground(R.id.audio_cache_update_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.cache_updating))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        String fileName = intent.getStringExtra("com.example.lagu_nussa_dan_rara.offline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.lagu_nussa_dan_rara.offline.extra.KEY");
        String path = intent.getStringExtra("com.example.lagu_nussa_dan_rara.offline.extra.PATH");
        String result = "SAVED";
        // Writing to a merged and deleted file would bring it back; its entries now live in the
        // file it was merged into, where the service records the download itself.
        if (getSharedPreferences("AudioCacheService", MODE_PRIVATE).getBoolean("notfound_" + fileName, false))
        {
            result = "CANCELLED";
        } else
        {
            try
            {
                AudioCacheMap cache = AudioCacheService.getCache(fileName);
                if (cache == null)
                {
                    try
                    {
                        cache = AudioCacheLoader.read(this, fileName);
                    } catch (FileNotFoundException e)
                    {
                        // A new map has no delete listener, so files it evicts while recording
                        // this download are deleted without a report.
                        cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                }
                // The path is set first because setFilePath creates the entry. setCached then only
                // flips the flag, and setStatus finishes with DOWNLOADED. For a registered map,
                // these calls also reach its status listener.
                cache.setFilePath(key, path);
                cache.setCached(key, true);
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                // The file is written here directly on this thread, even for a registered map,
                // rather than through a separate save request.
                AudioCacheSaver.write(this, fileName, cache);
            } catch (IOException | ClassNotFoundException | ClassCastException e)
            {
                result = "ERROR";
            }
        }
        Intent answer = new Intent("com.example.lagu_nussa_dan_rara.offline.AudioCacheUpdater.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, so receivers get AUDIO_CACHE_FILENAME, KEY
        // and PATH back with the result.
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
