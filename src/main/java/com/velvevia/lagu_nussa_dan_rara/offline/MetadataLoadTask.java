package com.velvevia.lagu_nussa_dan_rara.offline;

import android.os.AsyncTask;

/**
 * Loads a track's metadata in the background and reports it to a listener.
 */
public abstract class MetadataLoadTask<P> extends AsyncTask<P, Void, TrackMetadata> {
    public interface ICompletionListener {
        void onFailed();

        void onSucceeded(TrackMetadata metadata);
    }

    protected MetadataLoadTask(final ICompletionListener listener) {
    }
}
