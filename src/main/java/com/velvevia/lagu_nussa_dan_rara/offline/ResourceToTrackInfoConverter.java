package com.velvevia.lagu_nussa_dan_rara.offline;

import android.content.res.AssetFileDescriptor;

/**
 * Declared so the tree compiles; its work is still to come.
 */
public class ResourceToTrackInfoConverter extends MetadataLoadTask<AssetFileDescriptor> {
    public ResourceToTrackInfoConverter(final ICompletionListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(final AssetFileDescriptor... params) {
        throw new UnsupportedOperationException();
    }
}
