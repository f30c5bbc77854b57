/*
 * Handles one request at a time, in arrival order, on the IntentService worker thread. It reads
 * the serialized map from the app's internal file named by FILENAME, registers it with
 * AudioCacheService, and reports the outcome as a local broadcast whose action ends in the result.
 * A merge request is skipped when the service's preferences already mark that file not found. The
 * static read is shared with AudioCacheUpdater, which loads files that are not registered.
 */
package com.velvevia.lagu_nussa_dan_rara.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the internal cache file FILENAME into a new map and registers it with AudioCacheService
 * under that name. Answers LOADED, FILE_NOT_FOUND, CANCELLED (a merge of a file that has already
 * been merged and deleted) or ERROR, each with FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        String fileName = intent.getStringExtra("com.example.lagu_nussa_dan_rara.offline.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.example.lagu_nussa_dan_rara.offline.extra.MERGE_AND_DELETE", false);
        // The result becomes the suffix of the broadcast action, so receivers tell the outcomes
        // apart by action alone.
        String result = "LOADED";
        // AudioCacheService marks a merged file not found; a second merge request that waited in
        // the queue meanwhile would bring its old entries back.
        if (mergeAndDelete && getSharedPreferences("AudioCacheService", MODE_PRIVATE).getBoolean("notfound_" + fileName, false))
        {
            result = "CANCELLED";
        } else
        {
            try
            {
                // The map is registered only when the read succeeded; on any failure the registry
                // is left as it was.
                AudioCacheService.registerCache(fileName, read(this, fileName));
            } catch (FileNotFoundException e)
            {
                result = "FILE_NOT_FOUND";
            } catch (IOException | ClassNotFoundException | ClassCastException e)
            {
                // A ClassCastException means the file held an object other than an AudioCacheMap.
                result = "ERROR";
            }
        }
        Intent answer = new Intent("com.example.lagu_nussa_dan_rara.offline.AudioCacheLoader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.FILENAME", fileName);
        answer.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /**
     * The map that AudioCacheSaver wrote to the internal file fileName, without listeners.
     */
    static AudioCacheMap read(final Context context, final String fileName) throws IOException, ClassNotFoundException
    {
        // try-with-resources closes the file whether the read succeeds or throws. Deserialization
        // leaves the transient listeners null, so callers attach their own.
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(context.openFileInput(fileName))))
        {
            return (AudioCacheMap) in.readObject();
        }
    }
}
