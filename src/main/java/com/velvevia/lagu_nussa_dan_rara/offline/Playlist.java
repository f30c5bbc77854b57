package com.velvevia.lagu_nussa_dan_rara.offline;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of audio tracks with a current position and shuffle and repeat modes.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum CreationType { AUTOMATIC, MANUAL }

    public enum AdvanceType { MANUAL, AUTOMATIC }

    public String id;
    public String title;
    public String subtitle;
    public String description;
    public String imageName;
    public String category;
    public String ownerClassName;
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public CreationType creationType = CreationType.AUTOMATIC;
    public PlaylistExpander.ExpandState expandState;
    public List<AudioItem> items = new ArrayList<>();
    public List<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;

    public Playlist(final PlaylistStore store, final Context context) {
    }

    public static boolean isExpandable(final Context context) {
        throw new UnsupportedOperationException();
    }

    public static void ensureInitialized() {
    }

    public int getCurrentIndex() {
        throw new UnsupportedOperationException();
    }

    public void setCurrentIndex(final int index) {
        throw new UnsupportedOperationException();
    }

    public boolean isCurrentIndex(final int index) {
        throw new UnsupportedOperationException();
    }

    public boolean isValidIndex(final int index) {
        throw new UnsupportedOperationException();
    }

    public AudioItem getItem(final int index) {
        throw new UnsupportedOperationException();
    }

    public AudioItem getCurrentItem() {
        throw new UnsupportedOperationException();
    }

    public String getUri(final int index) {
        throw new UnsupportedOperationException();
    }

    public int size() {
        throw new UnsupportedOperationException();
    }

    public boolean matches(final Playlist playlist) {
        throw new UnsupportedOperationException();
    }

    public AudioItem next(final AdvanceType advanceType) {
        throw new UnsupportedOperationException();
    }

    public AudioItem previous() {
        throw new UnsupportedOperationException();
    }

    public void shuffle() {
        throw new UnsupportedOperationException();
    }

    /**
     * Builds a playlist from resource arrays.
     */
    public static class PlaylistExpander {
        public enum ExpandState { FIXED, PENDING, RUNNING, FINISHED, CANCELLED }

        public String name;
        public String subtitle;
        public String description;
        public String imageName;
        public String category;
        public String ownerClassName;
        public ExpandState expandState;
        public CreationType creationType;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public volatile ExpandState state = ExpandState.PENDING;

        public PlaylistExpander(final Context context) {
        }

        public PlaylistExpander(final String id, final String title) {
        }

        public PlaylistExpander setTracks(final String[] files, final String[] titles,
                                          final String[] descriptions, final String[] types) {
            throw new UnsupportedOperationException();
        }

        public PlaylistExpander addTracks(final String[] files, final String[] titles,
                                          final String[] descriptions, final String[] types) {
            throw new UnsupportedOperationException();
        }

        public Playlist build() {
            throw new UnsupportedOperationException();
        }

        public void cancel() {
        }

        public boolean isCancelled() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Saves a playlist to internal storage and loads it back.
     */
    public static class PlaylistStore {
        public enum LoadState { PENDING, RUNNING, LOADED, CANCELLED, FAILED }

        public volatile LoadState state = LoadState.PENDING;
        public long timestamp;

        public PlaylistStore() {
        }

        public PlaylistStore(final Playlist playlist) {
        }

        public void save(final Context context, final String filename) throws IOException {
            throw new UnsupportedOperationException();
        }

        public void load(final Context context, final String filename) throws IOException {
            throw new UnsupportedOperationException();
        }

        public boolean isCancelled() {
            throw new UnsupportedOperationException();
        }
    }
}
