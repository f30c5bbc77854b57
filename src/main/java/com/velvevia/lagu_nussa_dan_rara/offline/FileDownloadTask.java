package com.velvevia.lagu_nussa_dan_rara.offline;

/**
 * Declared so the tree compiles; its work is still to come.
 */
public class FileDownloadTask extends MetadataLoadTask<String> {
    public FileDownloadTask(final ICompletionListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(final String... params) {
        throw new UnsupportedOperationException();
    }
}
