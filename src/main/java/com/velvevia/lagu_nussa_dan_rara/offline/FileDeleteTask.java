package com.velvevia.lagu_nussa_dan_rara.offline;

import android.os.AsyncTask;

/**
 * Declared so the tree compiles; its work is still to come.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onResult(boolean success);
    }

    public FileDeleteTask(final DeleteCallback callback)
    {
    }

    @Override
    protected Boolean doInBackground(final String... paths)
    {
        throw new UnsupportedOperationException();
    }
}
