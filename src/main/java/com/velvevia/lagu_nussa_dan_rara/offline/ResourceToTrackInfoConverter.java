/*
 * The background step of a MetadataLoadTask. Given an AssetFileDescriptor, it reads the track's
 * tags with readTags and returns them.
 */
package com.velvevia.lagu_nussa_dan_rara.offline;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads a bundled track's embedded tags from its asset file descriptor, which the task closes.
 */
public class ResourceToTrackInfoConverter extends MetadataLoadTask<AssetFileDescriptor> {
    public ResourceToTrackInfoConverter(final ICompletionListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(final AssetFileDescriptor... params) {
        // Only the first descriptor is used, so execute must be given at least one.
        AssetFileDescriptor descriptor = params[0];
        try {
            // The asset may lie inside the APK, so only its own part of the file is read
            return readTags(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
        } finally {
            // The finally block closes the descriptor whether readTags returns or throws.
            try {
                descriptor.close();
            } catch (IOException e) {
                // Closing a read-only descriptor loses nothing
            }
        }
    }
}
