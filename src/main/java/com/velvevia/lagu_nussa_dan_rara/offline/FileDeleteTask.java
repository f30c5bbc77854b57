/*
 * Runs deletions on an AsyncTask worker and hands one combined outcome to the DeleteCallback on
 * the main thread; the callback must not be null, as onPostExecute calls it unchecked.
 */
package com.velvevia.lagu_nussa_dan_rara.offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether they are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(final DeleteCallback callback)
    {
        this.callback = callback;
    }

    /**
     * A file that is already missing counts as deleted, because the aim is that it is gone.
     */
    @Override
    protected Boolean doInBackground(final String... paths)
    {
        boolean success = true;
        for (String path : paths)
        {
            File file = new File(path);
            // With &= the loop goes on after a failure, so every path is tried, but one failure
            // makes the result false; with no paths the result stays true.
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(final Boolean success)
    {
        callback.onResult(success);
    }
}
