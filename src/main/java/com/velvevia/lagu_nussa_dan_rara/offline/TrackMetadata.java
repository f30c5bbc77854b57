/*
 * Holds one track's title along with the listener and bitrate figures that a stream server
 * reports. The numeric fields are public and written directly by the parser.
 */
package com.velvevia.lagu_nussa_dan_rara.offline;

/**
 * What a track's source tells about it: the song title from its tags or its stream, and for a
 * live stream the status its server reports. The one instance that {@link #empty()} returns
 * stands for "nothing known"; callers compare with it by reference.
 */
public class TrackMetadata {
    /**
     * Its title is "" and all its counters are 0, so code that tests it by content instead of by
     * reference cannot tell it from an empty but real result.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    /**
     * Final, while the status fields stay mutable.
     */
    private final String songTitle;

    // Stream status from a Shoutcast server; online is 1 while a source feeds the stream
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    /**
     * @param songTitle The song title, never null ("" when the source has none).
     */
    public TrackMetadata(final String songTitle) {
        this.songTitle = songTitle;
    }

    /**
     * The shared instance that stands for "nothing known".
     */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return this.songTitle;
    }
}
