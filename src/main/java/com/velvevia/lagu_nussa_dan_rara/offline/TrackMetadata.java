package com.velvevia.lagu_nussa_dan_rara.offline;

/**
 * What a track's source tells about it.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        throw new UnsupportedOperationException();
    }
}
