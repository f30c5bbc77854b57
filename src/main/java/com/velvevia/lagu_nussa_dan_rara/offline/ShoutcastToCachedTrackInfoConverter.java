package com.velvevia.lagu_nussa_dan_rara.offline;

/**
 * Declared so the tree compiles; its work is still to come.
 */
public class ShoutcastToCachedTrackInfoConverter extends MetadataLoadTask<String> {
    public ShoutcastToCachedTrackInfoConverter(final ICompletionListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(final String... params) {
        throw new UnsupportedOperationException();
    }
}
