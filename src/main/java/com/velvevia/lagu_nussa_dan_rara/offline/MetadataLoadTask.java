/*
 * Base for background metadata lookups. A subclass writes doInBackground, fetching data with
 * openConnection and turning it into a TrackMetadata with readTags; this class then delivers the
 * outcome through onPostExecute. readTags returns null both for unreadable media and for a missing
 * title. So the listener cannot tell either case apart from a network failure.
 */
package com.velvevia.lagu_nussa_dan_rara.offline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads a track's metadata in the background and reports it to a listener on the main thread:
 * a result goes to {@link ICompletionListener#onSucceeded}, a failure or no result (null) to
 * {@link ICompletionListener#onFailed}. A cancelled task calls neither.
 */
public abstract class MetadataLoadTask<P> extends AsyncTask<P, Void, TrackMetadata> {
    /**
     * Told how the lookup ended.
     */
    public interface ICompletionListener {
        void onFailed();

        void onSucceeded(TrackMetadata metadata);
    }

    private static final int TIMEOUT_MILLIS = 15000;

    private final ICompletionListener listener;

    protected MetadataLoadTask(final ICompletionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(final TrackMetadata metadata) {
        // Runs on the main thread, so the listener may touch views directly; a null result stands
        // for every kind of failure a subclass reports.
        if (metadata != null) {
            this.listener.onSucceeded(metadata);
        } else {
            this.listener.onFailed();
        }
    }

    /**
     * Opens an HTTP connection to the URL. Its waits are bounded: a cancelled task runs on until
     * its read returns, and every later AsyncTask of the app waits behind it.
     */
    protected static HttpURLConnection openConnection(final String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Each limit is 15 seconds, one for the connect and one for each wait on a read, so a slow
        // but live stream can take far longer in total.
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        return connection;
    }

    /**
     * Reads the embedded tags of the media in the given part of a file.
     *
     * @return The metadata with the song title, or null when the media has no title or can't
     *         be read.
     */
    protected static TrackMetadata readTags(final FileDescriptor fd, final long offset,
                                            final long length) {
        // A new retriever is made on each call and released in finally on every path, since each
        // one holds native resources.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd, offset, length);
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            // An empty title is treated like a missing one, so a track never gets a blank name.
            return ((title != null) && (title.length() > 0)) ? new TrackMetadata(title) : null;
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException for media it can't read
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to free
            }
        }
    }
}
