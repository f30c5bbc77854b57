/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action. LOAD
 * reads a stored playlist through Playlist.PlaylistStore and checks its age. EXPAND builds a
 * larger playlist from string-array resources on top of the current one through
 * Playlist.PlaylistExpander, and SAVE writes the current playlist. The static current playlist is
 * shared by all instances, so EXPAND and SAVE work on whatever the last successful LOAD, EXPAND or
 * setCurrentPlaylist left there. Each step records a PlaylistStatus in a volatile field and in
 * private shared preferences, where readStatus and the is* helpers read it, while CANCEL is acted
 * on in onStartCommand on the main thread.
 */
package com.velvevia.lagu_nussa_dan_rara.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1594093708_c08eec4237_PlaylistManager extends IntentService {
    /**
     * Action and broadcast-action strings in this class begin with this prefix; the extra keys use
     * a shorter prefix without the numbered segment.
     */
    public static String getActionPrefix() {
        return "com.example.lagu_nussa_dan_rara.offline.Audioplayer_1594093708_c08eec4237.PlaylistManager.";
    }
    /**
     * Static, so it is shared by every instance and outlives a destroyed service; broadcastLoaded,
     * broadcastExpanded and setCurrentPlaylist replace it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy and the broadcast helpers read
     * it; setStatus also mirrors it to shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever store ran last, since loadPlaylist and savePlaylist each replace it;
     * onStartCommand and onDestroy write its state from the main thread.
     */
    private volatile Playlist.PlaylistStore playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent and never reset for this instance; LOAD checks it after loading
     * and EXPAND checks it before building.
     */
    private volatile boolean cancelled;

    public Audioplayer_1594093708_c08eec4237_PlaylistManager() {
        super("Audioplayer_1594093708_c08eec4237_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a stored playlist of any age. Without this extra,
     * onHandleIntent would use DateUtils.DAY_IN_MILLIS, which is 24 hours.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.example.lagu_nussa_dan_rara.offline.Audioplayer_1594093708_c08eec4237.PlaylistManager.action.LOAD", null,
                context, Audioplayer_1594093708_c08eec4237_PlaylistManager.class);
        intent.putExtra("com.example.lagu_nussa_dan_rara.offline.PlaylistManager.extra.FILENAME", filename);
        // The L suffix stores a long, which is the type getLongExtra in onHandleIntent looks up;
        // an int extra would not match and the one-day default would be used instead.
        intent.putExtra("com.example.lagu_nussa_dan_rara.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel loading unless saving, and cancel any running expansion
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) &&
                ((playlistLoader.state == Playlist.PlaylistStore.LoadState.PENDING) ||
                        (playlistLoader.state == Playlist.PlaylistStore.LoadState.RUNNING))) {
            // While status is SAVING the store here was created by savePlaylist, so its state is
            // left untouched; any other pending or running store is marked cancelled.
            playlistLoader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        }

        if (playlistExpander != null) {
            if ((playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING) ||
                    (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
                // Unlike the store, the expander is stopped through cancel() rather than by
                // writing its state directly.
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.example.lagu_nussa_dan_rara.offline.Audioplayer_1594093708_c08eec4237.PlaylistManager.action.LOAD".equals(action)) {
                // Recorded before any check; loadPlaylist later replaces it with FRESH, STALE,
                // NOT_FOUND or ERROR_LOADING, but a cancelled or FAILED load leaves LOADING in
                // place.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "com.example.lagu_nussa_dan_rara.offline.PlaylistManager.extra.FILENAME");
                final long ageMillis = intent.getLongExtra("com.example.lagu_nussa_dan_rara.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips the load entirely and reports ERROR_LOADING with
                // the filename as given.
                if ((filename != null) && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, ageMillis);
                    // Cancellation is checked before the result, so a fully loaded playlist is
                    // still discarded as CANCELLED_LOADING and never becomes current, even though
                    // loadPlaylist may already have set FRESH and notified AudioService.
                    if (cancelled ||
                            ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                            ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastLoaded(playlist, filename);
                    } else {
                        // Reached for STALE, NOT_FOUND, ERROR_LOADING or a FAILED store (status
                        // still LOADING); the broadcast carries that status name.
                        broadcastNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.example.lagu_nussa_dan_rara.offline.Audioplayer_1594093708_c08eec4237.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND builds on the current playlist, so a LOAD or EXPAND must have succeeded
                // first; because intents are handled one at a time, a LOAD queued earlier has
                // finished by now. With no current playlist the request ends as ERROR_EXPANDING
                // with no playlist id.
                final Playlist basePlaylist = getCurrentPlaylist();
                String basePlaylistId = null;
                if (basePlaylist != null) {
                    basePlaylistId = basePlaylist.id;
                    // Each of the four id extras defaults to 0 when absent, so callers must supply
                    // every array resource id.
                    final int filesResId =
                            intent.getIntExtra("com.example.lagu_nussa_dan_rara.offline.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.example.lagu_nussa_dan_rara.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId =
                            intent.getIntExtra("com.example.lagu_nussa_dan_rara.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId =
                            intent.getIntExtra("com.example.lagu_nussa_dan_rara.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename =
                            intent.getStringExtra("com.example.lagu_nussa_dan_rara.offline.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off; a null filename still reads the flag,
                    // and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(
                            "com.example.lagu_nussa_dan_rara.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    Playlist expandPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    } else if (basePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the base playlist's id and title and copies
                            // its other display fields before the resource tracks are added.
                            this.playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);

                            if (this.playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] types = resources.getStringArray(trackTypesResId);

                                playlistExpander.subtitle = basePlaylist.subtitle;
                                playlistExpander.description = basePlaylist.description;
                                playlistExpander.imageName = basePlaylist.imageName;
                                playlistExpander.category = basePlaylist.category;

                                expandPlaylist = playlistExpander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // A cancel that lands after build() still discards the expanded playlist.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else if (expandPlaylist != null) {
                        // Status moves to EXPANDED before the broadcast, which also makes the
                        // expanded playlist current; AudioService is given the base playlist, not
                        // the new one.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (basePlaylist != null) {
                            AudioService.onPlaylistExpanded(basePlaylist);
                        }
                        broadcastExpanded(expandPlaylist);

                        // Saving runs in this same worker call after the broadcast, so receivers
                        // already hold the expanded playlist while SAVING and then SAVED or
                        // ERROR_SAVING are recorded.
                        if (saveAfterExpanding) {
                            savePlaylist(expandPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                }
            } else if ("com.example.lagu_nussa_dan_rara.offline.Audioplayer_1594093708_c08eec4237.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(
                        "com.example.lagu_nussa_dan_rara.offline.PlaylistManager.extra.FILENAME");
                // Writes whatever playlist is current; with none, or with a null or empty
                // filename, savePlaylist reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if ("com.example.lagu_nussa_dan_rara.offline.Audioplayer_1594093708_c08eec4237.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                // this is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread for every start request before the intent is
            // queued, so a CANCEL reaches the running loader or expander while the worker thread
            // is still busy with an earlier request.
            if ("com.example.lagu_nussa_dan_rara.offline.Audioplayer_1594093708_c08eec4237.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping leads to onDestroy, which again cancels any store or expander still
                // pending or running.
                this.stopSelf();
            }
        }

        // The CANCEL intent is still queued by the superclass; onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every status change goes through here so the volatile field and the stored preference stay
     * in step.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastLoaded(final Playlist playlist, final String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction("com.example.lagu_nussa_dan_rara.offline.Audioplayer_1594093708_c08eec4237.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist becomes current before the broadcast is sent, so receivers calling
            // getCurrentPlaylist see it; only its id and the filename travel in the intent.
            currentPlaylist = playlist;
            intent.putExtra("com.example.lagu_nussa_dan_rara.offline.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.example.lagu_nussa_dan_rara.offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void putStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences preferences =
                this.getSharedPreferences("com.example.lagu_nussa_dan_rara.offline.Audioplayer_1594093708_c08eec4237.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus right after setStatus returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    private void broadcastNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.example.lagu_nussa_dan_rara.offline.Audioplayer_1594093708_c08eec4237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagu_nussa_dan_rara.offline.PlaylistManager.extra.STATUS", this.status.name());
        intent.putExtra("com.example.lagu_nussa_dan_rara.offline.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Every failure, whether no playlist, a null or empty filename, or an IOException from
        // save, falls through to the ERROR_SAVING report below; only success returns early.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);

            // Kept in playlistLoader while status is SAVING, which is what onDestroy checks before
            // marking a store cancelled.
            this.playlistLoader = new Playlist.PlaylistStore(playlist);
            if (this.playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);

                    this.setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);

                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction("com.example.lagu_nussa_dan_rara.offline.Audioplayer_1594093708_c08eec4237.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As in broadcastLoaded, the expanded playlist replaces the current one before
            // receivers are told.
            currentPlaylist = playlist;
            intent.putExtra("com.example.lagu_nussa_dan_rara.offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagu_nussa_dan_rara.offline.Audioplayer_1594093708_c08eec4237.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagu_nussa_dan_rara.offline.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.example.lagu_nussa_dan_rara.offline.Audioplayer_1594093708_c08eec4237.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Load failures pass a filename and expand failures a playlist id; each extra is added
        // only when non-null, and the status name gives the failure kind.
        intent.putExtra("com.example.lagu_nussa_dan_rara.offline.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.example.lagu_nussa_dan_rara.offline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.example.lagu_nussa_dan_rara.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences =
                context.getSharedPreferences("com.example.lagu_nussa_dan_rara.offline.Audioplayer_1594093708_c08eec4237.PlaylistManager", Context.MODE_PRIVATE);
        // Yields UNKNOWN when no status has been written yet.
        if ((preferences != null) && preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist result = null;

        // A new store per load replaces any earlier one, so a CANCEL reaches only the load in
        // progress.
        this.playlistLoader = new Playlist.PlaylistStore();
        if (this.playlistLoader != null) {
            try {
                // Taken before load runs, so the time spent reading the file is not counted in the
                // age.
                final long dateLoading = System.currentTimeMillis();

                playlistLoader.load(this, filename);
                // A cancelled or FAILED load returns null without changing status.
                if ((!playlistLoader.isCancelled()) && (playlistLoader.state != Playlist.PlaylistStore.LoadState.FAILED)) {
                    final long ageMillis = (dateLoading - playlistLoader.timestamp);
                    // A maxAgeMillis of 0 or less accepts any timestamp. With the one-day default
                    // of 86,400,000 ms, a playlist stored 2 hours earlier has ageMillis 7,200,000
                    // and is FRESH, one stored 25 hours earlier (90,000,000) is STALE, and a
                    // timestamp later than dateLoading gives a negative age and is also STALE.
                    if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
                        result = new Playlist(playlistLoader, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // for a missing file to be told apart from other I/O errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1594093708_c08eec4237_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Audioplayer_1594093708_c08eec4237_PlaylistManager.currentPlaylist = playlist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so both report true during
        // an expansion.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

}
