/*
 * Each save request runs on the IntentService worker thread, one at a time, after onStartCommand
 * has put the service in the foreground with an ongoing notification. The map comes from
 * AudioCacheService's registry by FILENAME; when no map is registered, the request ends as
 * CANCELLED and the file is left untouched. The static write is also used by AudioCacheUpdater, so
 * both services replace cache files the same way.
 */
package com.velvevia.lagu_nussa_dan_rara.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.velvevia.lagu_nussa_dan_rara.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to the internal file of
 * that name, and answers SAVED, CANCELLED (the map was closed before the save ran, so there is
 * nothing to write) or ERROR, each with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * AudioCacheService starts this with startForegroundService, which obliges it to go to the
     * foreground for each start; the notification goes when the service stops.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // startForeground comes before super.onStartCommand, which queues the intent, so the call
        // is made even for requests that wait behind others.
        startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.cache_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        String fileName = intent.getStringExtra("com.example.lagu_nussa_dan_rara.offline.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String result = "SAVED";
        if (cache == null)
        {
            result = "CANCELLED";
        } else
        {
            try
            {
                write(this, fileName, cache);
            } catch (IOException e)
            {
                result = "ERROR";
            }
        }
        Intent answer = new Intent("com.example.lagu_nussa_dan_rara.offline.AudioCacheSaver.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /**
     * Serializes the map to the internal file fileName. It is written to a file of its own and
     * then renamed, so a failed write keeps the last good file and two writers never mix.
     */
    static void write(final Context context, final String fileName, final AudioCacheMap cache) throws IOException
    {
        File file = context.getFileStreamPath(fileName);
        // The temporary file is created in the target's own directory, so renameTo moves it within
        // one file system. createTempFile gives each call its own unique name, so concurrent
        // writers never share a temporary file.
        File temp = File.createTempFile(fileName, ".tmp", file.getParentFile());
        try
        {
            try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(temp))))
            {
                // The map's methods lock it, so it cannot change while it is written
                synchronized (cache)
                {
                    // The lock is held through the whole serialization, so callers that change the
                    // map wait until the snapshot has been written.
                    out.writeObject(cache);
                }
            }
            // A false result from renameTo becomes an IOException, which onHandleIntent reports as
            // ERROR.
            if (!temp.renameTo(file))
            {
                throw new IOException("Unable to replace " + file);
            }
        } finally
        {
            // After a successful rename the temporary name no longer exists and this does nothing;
            // after a failure it removes the partial file.
            temp.delete();
        }
    }
}
