/*
 * The two play modes; PodcastPreferences stores one by name and defaults to STREAM.
 */
package com.velvevia.lagu_nussa_dan_rara.offline;

/**
 * How tracks are played: streamed from their source, or from a downloaded copy.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
