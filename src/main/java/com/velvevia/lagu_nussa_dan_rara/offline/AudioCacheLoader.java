package com.velvevia.lagu_nussa_dan_rara.offline;

import android.app.IntentService;
import android.content.Intent;

/**
 * Declared so the tree compiles; its work is still to come.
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
        throw new UnsupportedOperationException();
    }
}
