/*
 * Holds a playlist and its play cursor. next() and previous() move the current index through play
 * order, which is either list order or the shuffleOrder permutation; isShuffled() rebuilds that
 * permutation whenever its size no longer matches the items. PlaylistExpander builds playlists
 * from parallel resource arrays, possibly on a worker thread that another thread may cancel.
 * PlaylistStore saves a playlist as JSON and loads it back, and the public constructor then copies
 * the loaded one. Shuffling needs the shared Random, which shuffle() makes sure of itself.
 */
package com.velvevia.lagu_nussa_dan_rara.offline;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.velvevia.lagu_nussa_dan_rara.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * <p>A list of audio tracks with a current position and shuffle and repeat modes.</p>
 * <p>The screen and the audio service share one instance, so the index that the service moves
 * shows up in the screen's list. The current index is -1 while no track is selected.</p>
 */
public class Playlist {
    /**
     * SHUFFLE makes play order follow shuffleOrder; SEQUENTIAL uses list order.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * OFF stops at either end. ALL_TRACKS wraps round. ONE_TRACK repeats the track when it ends,
     * and wraps like ALL_TRACKS on a manual move.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum CreationType { AUTOMATIC, MANUAL }

    /**
     * MANUAL is a press of next; AUTOMATIC is the advance at the end of a track.
     */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    // Shared source of shuffle orders, made by ensureInitialized()
    private static Random random;

    /**
     * The identity that matches() compares; build() also takes folder from the part of it before
     * the last '/'.
     */
    public String id;
    public String title;
    public String subtitle;
    public String description;
    public String imageName;
    public String category;
    public String ownerClassName;
    /**
     * Empty when the id has no '/'. Stays null when the expander had no name.
     */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public CreationType creationType = CreationType.AUTOMATIC;
    /**
     * Null on a playlist loaded from a file that was saved without one.
     */
    public PlaylistExpander.ExpandState expandState;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Item indexes in play order, used in SHUFFLE mode: play position p plays item
     * shuffleOrder.get(p). It is null until the first shuffle.
     */
    public List<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * An index into items, not into play order.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Creates the playlist that the store has loaded.
     *
     * @param store   A store whose load succeeded.
     * @param context The context the playlist is loaded in.
     */
    public Playlist(final PlaylistStore store, final Context context) {
        // Reads the store's private field directly; a store holding no playlist makes this throw
        // NullPointerException.
        Playlist loaded = store.playlist;
        this.id = loaded.id;
        this.title = loaded.title;
        this.subtitle = loaded.subtitle;
        this.description = loaded.description;
        this.imageName = loaded.imageName;
        this.category = loaded.category;
        this.ownerClassName = loaded.ownerClassName;
        this.folder = loaded.folder;
        this.shuffleMode = loaded.shuffleMode;
        this.repeatMode = loaded.repeatMode;
        this.creationType = loaded.creationType;
        this.expandState = loaded.expandState;
        // New lists are made, so adding to or removing from this playlist's lists leaves the
        // store's untouched, but both share the same AudioItem objects.
        this.items = new ArrayList<>(loaded.items);
        this.shuffleOrder = (loaded.shuffleOrder != null) ? new ArrayList<>(loaded.shuffleOrder) : null;
        // A saved index outside the loaded items becomes -1; for example, 5 with 3 items.
        this.currentIndex = this.isValidIndex(loaded.currentIndex) ? loaded.currentIndex : -1;
    }

    /**
     * Whether the app's playlist is expanded from the resource arrays by the playlist manager
     * (true) or is the fixed list from those arrays (false).
     */
    public static boolean isExpandable(final Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Makes the random source that shuffle orders come from, once per process, before the screen
     * hands a playlist to the service, which may shuffle it.
     */
    public static synchronized void ensureInitialized() {
        // Synchronized, so two threads arriving first still make only one Random.
        if (Playlist.random == null) {
            Playlist.random = new Random();
        }
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public void setCurrentIndex(final int index) {
        // Stored without a range check; an index outside the list reads back as no current item
        // through getCurrentItem().
        this.currentIndex = index;
    }

    public boolean isCurrentIndex(final int index) {
        // -1 never counts as current, even when currentIndex is -1.
        return (index != -1) && (index == this.currentIndex);
    }

    public boolean isValidIndex(final int index) {
        return (index >= 0) && (index < this.items.size());
    }

    /**
     * @return The item at the index, or null for an index outside the list.
     */
    public AudioItem getItem(final int index) {
        return this.isValidIndex(index) ? this.items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return this.getItem(this.currentIndex);
    }

    public String getUri(final int index) {
        AudioItem item = this.getItem(index);
        // Null both for an index outside the list and for an item whose uri is null.
        return (item != null) ? item.uri : null;
    }

    public int size() {
        return this.items.size();
    }

    /**
     * Whether the given playlist is this one, perhaps in another version: an expanded or loaded
     * playlist keeps the id of the one it replaces.
     */
    public boolean matches(final Playlist playlist) {
        // TextUtils.equals treats two null ids as equal, so two playlists without ids match.
        return (playlist != null) && TextUtils.equals(this.id, playlist.id);
    }

    /**
     * <p>Moves to the next track in play order and returns it.</p>
     * <p>At a track's end (AUTOMATIC) ONE_TRACK stays on the track. After the last track the
     * list starts again unless repeat is OFF; then null is returned and the index stays.</p>
     *
     * @return The new current item, or null when there is none.
     */
    public AudioItem next(final AdvanceType advanceType) {
        if (this.items.isEmpty()) {
            return null;
        }
        // Only the automatic advance repeats a track; a press of next under ONE_TRACK moves on as
        // ALL_TRACKS would.
        if ((advanceType == AdvanceType.AUTOMATIC) && (this.repeatMode == RepeatMode.ONE_TRACK)
                && this.isValidIndex(this.currentIndex)) {
            return this.getCurrentItem();
        }
        // With no current track playPosition gives -1, so position 0 is chosen. For example, with
        // shuffled order [2,0,1] and current item 0, its position is 1, plus 1 gives 2, so item 1
        // plays next.
        int position = this.playPosition(this.currentIndex) + 1;
        if (position >= this.items.size()) {
            // At the end with repeat OFF the index is not touched, so the last track stays
            // current.
            if (this.repeatMode == RepeatMode.OFF) {
                return null;
            }
            // ALL_TRACKS, and ONE_TRACK on a manual press, wrap to the first position.
            position = 0;
        }
        // Turns the play position back into an item index.
        this.currentIndex = this.indexAt(position);
        return this.getCurrentItem();
    }

    /**
     * Moves to the previous track in play order and returns it. Before the first track the list
     * wraps to the last unless repeat is OFF; then null is returned and the index stays.
     *
     * @return The new current item, or null when there is none.
     */
    public AudioItem previous() {
        if (this.items.isEmpty()) {
            return null;
        }
        // With no current track this is -1 - 1 = -2, which takes the wrap branch: null under OFF,
        // otherwise the last position.
        int position = this.playPosition(this.currentIndex) - 1;
        if (position < 0) {
            if (this.repeatMode == RepeatMode.OFF) {
                return null;
            }
            // For example, with 4 items position -1 becomes 3, the last in play order.
            position = this.items.size() - 1;
        }
        this.currentIndex = this.indexAt(position);
        return this.getCurrentItem();
    }

    /**
     * Makes a fresh random play order in shuffleOrder. The current track goes first, so that
     * next() plays every other track before the order repeats.
     */
    public void shuffle() {
        // Ensures the Random exists even when ensureInitialized() was not called first.
        Playlist.ensureInitialized();
        List<Integer> order = new ArrayList<>();
        // Starts from list order; for 4 items, [0,1,2,3].
        for (int i = 0, size = this.items.size(); i < size; ++i) {
            order.add(i);
        }
        Collections.shuffle(order, Playlist.random);
        if (this.isValidIndex(this.currentIndex)) {
            // Integer.valueOf makes this remove(Object), which removes the value; remove(int)
            // would remove whatever sits at that position.
            order.remove(Integer.valueOf(this.currentIndex));
            // For example, shuffled [3,1,0,2] with current item 0 becomes [3,1,2] and then
            // [0,3,1,2].
            order.add(0, this.currentIndex);
        }
        // An empty list gives an empty order.
        this.shuffleOrder = order;
    }

    /**
     * Whether SHUFFLE is on. A shuffle order that no longer fits the list (items were replaced)
     * is then made anew.
     */
    private boolean isShuffled() {
        if (this.shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // Only the size is compared. For example, after the items grow from 3 to 4, the 3-entry
        // order is replaced.
        if ((this.shuffleOrder == null) || (this.shuffleOrder.size() != this.items.size())) {
            // The reshuffle puts the current track first, so its play position becomes 0.
            this.shuffle();
        }
        return true;
    }

    /**
     * The position of the index in play order, -1 when no track is current.
     */
    private int playPosition(final int index) {
        if (!this.isValidIndex(index)) {
            return -1;
        }
        // indexOf scans the order, so this costs time in proportion to the list size.
        return this.isShuffled() ? this.shuffleOrder.indexOf(index) : index;
    }

    private int indexAt(final int position) {
        // Callers pass positions from 0 to size-1, and isShuffled() has already fitted the order
        // to the items, so get() stays in range.
        return this.isShuffled() ? this.shuffleOrder.get(position) : position;
    }

    /**
     * <p>Builds a playlist: the fixed list from the resource arrays (setTracks), or, in the
     * playlist manager, an expansion of a placeholder playlist (addTracks).</p>
     * <p>The name is the playlist's id; its part before the last '/' is the assets folder that the
     * track files are in.</p>
     */
    public static class PlaylistExpander {
        /**
         * FIXED: a hard-coded list. PENDING: nothing added yet. RUNNING: adding tracks.
         * FINISHED: all tracks added. CANCELLED: stopped by cancel().
         */
        public enum ExpandState { FIXED, PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * Becomes the playlist id, and it is the only source of folder.
         */
        public String name;
        public String subtitle;
        public String description;
        public String imageName;
        public String category;
        public String ownerClassName;
        // The built playlist's expand state; when not set, the expander's own state
        public ExpandState expandState;
        /**
         * Left null, creationType, shuffleMode and repeatMode keep the Playlist defaults in
         * build().
         */
        public CreationType creationType;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        /**
         * Volatile, so a cancel() from another thread is seen by add() between entries.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        private String title;
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * An expander for a playlist of the given screen, titled like it.
         */
        public PlaylistExpander(final Context context) {
            // Any Context that is not an Activity leaves the title null.
            if (context instanceof Activity) {
                // String.valueOf turns a null Activity title into the text "null".
                this.title = String.valueOf(((Activity) context).getTitle());
            }
        }

        /**
         * An expander for a new version of the playlist with this id and title.
         */
        public PlaylistExpander(final String id, final String title) {
            // Only this constructor sets name; the Context one leaves it null, so build() then
            // leaves id and folder null.
            this.name = id;
            this.title = title;
        }

        /**
         * Sets the fixed list of tracks.
         */
        public PlaylistExpander setTracks(final String[] files, final String[] titles,
                                          final String[] descriptions, final String[] types) {
            // Clearing first makes setTracks replace the items, while addTracks appends to them.
            this.items.clear();
            this.add(files, titles, descriptions, types);
            this.state = ExpandState.FIXED;
            return this;
        }

        /**
         * Appends the tracks, stopping between entries once cancel() is called, which another
         * thread may do.
         */
        public PlaylistExpander addTracks(final String[] files, final String[] titles,
                                          final String[] descriptions, final String[] types) {
            // A cancelled expander adds nothing and stays CANCELLED.
            if (!this.isCancelled()) {
                this.state = ExpandState.RUNNING;
                if (this.add(files, titles, descriptions, types)) {
                    // When add() stops on a cancel, the state stays CANCELLED instead of FINISHED,
                    // and the entries added before the stop are kept.
                    this.state = ExpandState.FINISHED;
                }
            }
            return this;
        }

        /**
         * Adds an item for each file; the other arrays run beside it and may be shorter.
         *
         * @return False when cancelled before all were added.
         */
        private boolean add(final String[] files, final String[] titles,
                            final String[] descriptions, final String[] types) {
            // The files array sets the count. For example, 3 files with 2 titles give the third
            // item a null title.
            for (int i = 0; i < files.length; ++i) {
                if (this.isCancelled()) {
                    return false;
                }
                AudioItem item = new AudioItem();
                item.uri = files[i];
                item.title = (i < titles.length) ? titles[i] : null;
                item.description = (i < descriptions.length) ? descriptions[i] : null;
                // Only the exact type "stream" makes a live stream; a missing or different type
                // gives AUDIO.
                item.type = ((i < types.length) && "stream".equals(types[i]))
                        ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.AUDIO;
                this.items.add(item);
            }
            return true;
        }

        /**
         * Creates the playlist from what was set and added so far.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = this.name;
            playlist.title = this.title;
            playlist.subtitle = this.subtitle;
            playlist.description = this.description;
            playlist.imageName = this.imageName;
            playlist.category = this.category;
            playlist.ownerClassName = this.ownerClassName;
            if (this.name != null) {
                // For example, name "music/set1" gives folder "music", and "set1" gives "".
                int slash = this.name.lastIndexOf('/');
                playlist.folder = (slash >= 0) ? this.name.substring(0, slash) : "";
            }
            if (this.creationType != null) {
                playlist.creationType = this.creationType;
            }
            if (this.repeatMode != null) {
                playlist.repeatMode = this.repeatMode;
            }
            // An explicit expandState overrides the expander's current state, for example FIXED
            // after setTracks or CANCELLED after cancel().
            playlist.expandState = (this.expandState != null) ? this.expandState : this.state;
            // The items are copied, so a later addTracks does not change a playlist that was
            // already built.
            playlist.items = new ArrayList<>(this.items);
            if (this.shuffleMode != null) {
                playlist.shuffleMode = this.shuffleMode;
                if (this.shuffleMode == ShuffleMode.SHUFFLE) {
                    // currentIndex is still -1 here, so the order is fully random and no track is
                    // moved to the front.
                    playlist.shuffle();
                }
            }
            return playlist;
        }

        public void cancel() {
            this.state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return this.state == ExpandState.CANCELLED;
        }
    }

    /**
     * <p>Saves a playlist as JSON to the app's internal storage, with the time of saving, and
     * loads it back.</p>
     * <p>The playlist manager runs the store on its worker thread and may set state to CANCELLED
     * from another thread; a load then stops between items.</p>
     */
    public static class PlaylistStore {
        public enum LoadState { PENDING, RUNNING, LOADED, CANCELLED, FAILED }

        /**
         * Volatile, so a CANCELLED set on another thread is seen by the loading thread.
         */
        public volatile LoadState state = LoadState.PENDING;
        // When the playlist was saved, in milliseconds since the epoch
        public long timestamp;
        /**
         * Set by the saving constructor or by a load that ends LOADED, and read by the Playlist
         * constructor.
         */
        private Playlist playlist;

        /**
         * A store to load into.
         */
        public PlaylistStore() {
        }

        /**
         * A store that saves the playlist.
         */
        public PlaylistStore(final Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Writes the playlist, stamped with the current time, to the named file.
         */
        public void save(final Context context, final String filename) throws IOException {
            // Needs a store made with a playlist; the load constructor leaves none.
            Playlist playlist = this.playlist;
            String text;
            try {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // JSONObject.put with a null value stores no key, so null fields are left out
                    // of the file and read back as null through optString.
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year)
                            .put("type", item.type.name()));
                }
                // Taken before the file is written, and kept even if the write then fails.
                this.timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", this.timestamp)
                        .put("id", playlist.id).put("title", playlist.title)
                        .put("subtitle", playlist.subtitle).put("description", playlist.description)
                        .put("imageName", playlist.imageName).put("category", playlist.category)
                        .put("ownerClassName", playlist.ownerClassName).put("folder", playlist.folder)
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("creationType", playlist.creationType.name())
                        .put("currentIndex", playlist.currentIndex).put("items", items);
                if (playlist.expandState != null) {
                    json.put("expandState", playlist.expandState.name());
                }
                if (playlist.shuffleOrder != null) {
                    // JSONArray(Collection) stores the order as a plain list of numbers.
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                text = json.toString();
            } catch (JSONException e) {
                // JSON errors are wrapped, so callers handle one exception type.
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file of that name, and only this app can read the
            // file.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // The file is opened only after the JSON is built, so a JSON failure leaves an
                // earlier file untouched.
                out.write(text.getBytes("UTF-8"));
            }
        }

        /**
         * <p>Reads the named file back. State ends LOADED, or FAILED when the content is not a
         * saved playlist, or stays CANCELLED.</p>
         *
         * @throws java.io.FileNotFoundException When there is no such file.
         * @throws IOException When the file cannot be read.
         */
        public void load(final Context context, final String filename) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // openFileInput throws FileNotFoundException before any state change, so the state
            // stays as it was.
            try (FileInputStream in = context.openFileInput(filename)) {
                // RUNNING is set only once the file has opened, and never over a cancel that came
                // first.
                if (!this.isCancelled()) {
                    this.state = LoadState.RUNNING;
                }
                byte[] buffer = new byte[8192];
                int count;
                // Reads the whole file before parsing, in 8192-byte chunks, until read returns -1.
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
            }
            try {
                // A parse error, or an unknown enum name that makes valueOf throw
                // IllegalArgumentException, ends as FAILED.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist();
                // id, the three mode names, each item's uri and type, and timestamp are required;
                // every other field defaults to null.
                loaded.id = json.getString("id");
                loaded.title = json.optString("title", null);
                loaded.subtitle = json.optString("subtitle", null);
                loaded.description = json.optString("description", null);
                loaded.imageName = json.optString("imageName", null);
                loaded.category = json.optString("category", null);
                loaded.ownerClassName = json.optString("ownerClassName", null);
                loaded.folder = json.optString("folder", null);
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.creationType = CreationType.valueOf(json.getString("creationType"));
                if (json.has("expandState")) {
                    loaded.expandState = PlaylistExpander.ExpandState.valueOf(
                            json.getString("expandState"));
                }
                // A missing index reads as -1; the Playlist constructor later drops an index that
                // falls past the items.
                loaded.currentIndex = json.optInt("currentIndex", -1);
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    loaded.shuffleOrder = new ArrayList<>();
                    for (int i = 0; i < order.length(); ++i) {
                        loaded.shuffleOrder.add(order.getInt(i));
                    }
                }
                JSONArray items = json.getJSONArray("items");
                // Checking for a cancel between entries lets a load stop part way; the partial
                // playlist is then thrown away.
                for (int i = 0; (i < items.length()) && !this.isCancelled(); ++i) {
                    JSONObject entry = items.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.uri = entry.getString("uri");
                    item.title = entry.optString("title", null);
                    item.description = entry.optString("description", null);
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.year = entry.optString("year", null);
                    item.type = AudioItem.Type.valueOf(entry.getString("type"));
                    loaded.items.add(item);
                }
                long timestamp = json.getLong("timestamp");
                // The playlist and timestamp are published only when no cancel came, so a
                // cancelled store never holds a half-loaded playlist.
                if (!this.isCancelled()) {
                    this.playlist = loaded;
                    this.timestamp = timestamp;
                    this.state = LoadState.LOADED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                // A cancel wins over a failure, so the state stays CANCELLED.
                if (!this.isCancelled()) {
                    this.state = LoadState.FAILED;
                }
            }
        }

        public boolean isCancelled() {
            return this.state == LoadState.CANCELLED;
        }
    }
}
