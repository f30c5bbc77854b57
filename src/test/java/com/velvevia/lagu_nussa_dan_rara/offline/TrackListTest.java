/*
 * Tests the start screen's track list, using the answers that the playlist manager sends by local
 * broadcast. setUp records each answer as a short string such as "PLAYLIST_SAVED" or
 * "ERROR:CANCELLED_LOADING", and await waits for one of them and lets the app settle. launch,
 * leave and the saved-playlist helpers take a test through first start, saving and later loads.
 * The last tests build the fixed Playlist directly and check its moves, its PlaylistStore round
 * trip and AudioItem address matching.
 */
package com.velvevia.lagu_nussa_dan_rara.offline;

import static com.velvevia.lagu_nussa_dan_rara.offline.Playlist.AdvanceType.AUTOMATIC;
import static com.velvevia.lagu_nussa_dan_rara.offline.Playlist.AdvanceType.MANUAL;
import static com.velvevia.lagu_nussa_dan_rara.offline.Playlist.PlaylistExpander.ExpandState.FIXED;
import static com.velvevia.lagu_nussa_dan_rara.offline.Playlist.RepeatMode.ALL_TRACKS;
import static com.velvevia.lagu_nussa_dan_rara.offline.Playlist.RepeatMode.OFF;
import static com.velvevia.lagu_nussa_dan_rara.offline.Playlist.RepeatMode.ONE_TRACK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvevia.lagu_nussa_dan_rara.R;
import com.velvevia.lagu_nussa_dan_rara.offline.Playlist.PlaylistStore;
import com.velvevia.lagu_nussa_dan_rara.offline.Playlist.PlaylistStore.LoadState;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The track list from the app's start, then the rules of the playlist, its store and its items.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackListTest {
    /**
     * The action prefix of the manager's broadcasts; it is stripped again in onReceive.
     */
    private static final String MANAGER =
            "com.example.lagu_nussa_dan_rara.offline.Audioplayer_1594093708_c08eec4237.PlaylistManager.";
    /**
     * The default tracks in list order; tests compare rows and playlist moves against these.
     */
    private static final List<String> TITLES = List.of("Nussa Pagi", "Rara Bermain", "Lagu Tidur");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper by the receiver, in arrival order, so tests can compare whole
     * sequences.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Every screen launched in a test, so that tearDown or leave can close each one.
     */
    private final List<ActivityController<?>> launched = new ArrayList<>();
    private AppHost host;
    /**
     * The saved-playlist file in the app's private files folder; tests read it, rewrite it or
     * delete it between launches.
     */
    private File saved;

    @Before
    public void setUp() {
        this.host = new AppHost();
        this.saved = this.app.getFileStreamPath("Audioplayer_1594093708_c08eec4237_playlist.json");
        IntentFilter filter = new IntentFilter();
        for (String name : List.of("LOADED", "NOT_LOADED", "SAVED", "EXPANDED", "ERROR")) {
            // Four actions are named "broadcast.PLAYLIST_<name>"; the error action is just
            // "broadcast.ERROR".
            filter.addAction(MANAGER + "broadcast." + (name.equals("ERROR") ? "" : "PLAYLIST_") + name);
        }
        // An intent filter must list every category an intent carries, so this lets answers that
        // carry the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each answer is noted as its name and the STATUS extra, e.g. "PLAYLIST_NOT_LOADED:STALE"
        LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(
                        "com.example.lagu_nussa_dan_rara.offline.PlaylistManager.extra.STATUS");
                // "broadcast." is 10 characters, so cutting MANAGER plus 10 leaves names such as
                // "PLAYLIST_LOADED" or "ERROR".
                TrackListTest.this.broadcasts.add(intent.getAction().substring(MANAGER.length() + 10)
                        + ((status != null) ? ":" + status : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : this.launched) {
            controller.close();
        }
    }

    private Audioplayer_1594093708_c08eec4237 launch() {
        // Clearing first means a test sees only the answers to this launch.
        this.broadcasts.clear();
        var controller = Robolectric.buildActivity(Audioplayer_1594093708_c08eec4237.class).setup();
        this.launched.add(controller);
        return controller.get();
    }

    // Runs the app until the answer has come (settle alone may stop early on a busy machine)
    private void await(String answer) {
        this.host.waitFor(() -> this.broadcasts.contains(answer));
        this.host.settle();
    }

    // Leaves the open screens, which saves the playlist, as before a later launch
    private void leave() {
        // Closing the controllers pauses and destroys the screens, which makes the app save the
        // playlist.
        this.tearDown();
        // The closed controllers are dropped, so the final tearDown does not close them a second
        // time.
        this.launched.clear();
        this.broadcasts.clear();
        this.await("PLAYLIST_SAVED");
    }

    /**
     * Reads the text1 title of each row view now attached to the list, top to bottom.
     */
    private static List<String> rows(Activity a) {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return titles;
    }

    private static Menu menu(Activity a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    private static boolean refreshing(Activity a) {
        // The refresh item shows a ProgressBar as its action view while a refresh runs.
        return menu(a).findItem(R.id.refresh).getActionView() instanceof ProgressBar;
    }

    private JSONObject savedJson() throws Exception {
        return new JSONObject(Files.readString(this.saved.toPath()));
    }

    private void writeSaved(String text) throws Exception {
        Files.writeString(this.saved.toPath(), text);
    }

    private String sentText() {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call checks the
        // next share.
        Intent sent = shadowOf(this.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void firstLaunchExpandsShowsAndSavesThePlaylist() throws Exception {
        var a = this.launch();
        // The refresh animation shows while the first expansion runs, before the answers below
        // arrive.
        this.host.waitFor(() -> refreshing(a));
        this.await("PLAYLIST_SAVED");
        // With no saved file, the load reports NOT_FOUND, and the list is expanded and then saved.
        assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                this.broadcasts);
        assertFalse(refreshing(a));
        assertEquals(TITLES, rows(a));
        JSONObject json = this.savedJson();
        assertEquals("Lagu Tidur", json.getJSONArray("items").getJSONObject(2).getString("title"));
        // A fresh save has a timestamp within the last minute.
        assertTrue(System.currentTimeMillis() - json.getLong("timestamp") < 60_000L);
    }

    @Test
    public void leavingSavesAndLaterLaunchesShowTheSavedListUnlessStaleOrBroken() throws Exception {
        this.launch();
        this.await("PLAYLIST_SAVED");
        // The first launch has already saved; deleting that file means the file read below can
        // only come from leaving.
        assertTrue(this.saved.delete());
        this.leave();
        JSONObject json = this.savedJson();
        json.getJSONArray("items").getJSONObject(0).put("title", "Saved Title");
        this.writeSaved(json.toString());
        // A changed title in row 0 shows that the list was loaded from the file, not expanded
        // again.
        var a = this.launch();
        this.await("PLAYLIST_SAVED");
        assertEquals(List.of("PLAYLIST_LOADED", "PLAYLIST_SAVED"), this.broadcasts);
        assertEquals("Saved Title", rows(a).get(0));

        // Older than 24 hours: expanded again from the arrays, and saved anew
        this.leave();
        // 25 × 3,600,000 ms is 25 hours, one hour over the 24-hour limit, so the load reports
        // STALE.
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600_000L);
        this.writeSaved(json.toString());
        a = this.launch();
        this.await("PLAYLIST_SAVED");
        assertEquals(List.of("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                this.broadcasts);
        assertEquals(TITLES, rows(a));
        assertTrue(System.currentTimeMillis() - this.savedJson().getLong("timestamp") < 60_000L);

        // Unreadable content: not loaded (the status stays LOADING), then expanded
        this.leave();
        // The text is not valid JSON, so loading fails while the status still reads LOADING.
        this.writeSaved("{\"id\": [broken");
        a = this.launch();
        this.await("PLAYLIST_SAVED");
        assertEquals(List.of("PLAYLIST_NOT_LOADED:LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                this.broadcasts);
        assertEquals(TITLES, rows(a));
    }

    @Test
    public void refreshExpandsAgainAndStopsTheAnimationOnTheAnswer() {
        var a = this.launch();
        this.await("PLAYLIST_SAVED");
        this.broadcasts.clear();
        // performIdentifierAction returns true only when the item exists and its action was
        // handled.
        assertTrue(menu(a).performIdentifierAction(R.id.refresh, 0));
        assertTrue(refreshing(a));
        this.await("PLAYLIST_SAVED");
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), this.broadcasts);
        assertFalse(refreshing(a));

        // With no playlist to build on the expansion fails; the animation stops all the same
        menu(a).performIdentifierAction(R.id.refresh, 0);
        // The current playlist is cleared after the refresh has been asked for, so the expansion
        // has nothing to build on and answers ERROR_EXPANDING.
        Audioplayer_1594093708_c08eec4237_PlaylistManager.setCurrentPlaylist(null);
        this.await("ERROR:ERROR_EXPANDING");
        assertFalse(refreshing(a));
        // The failed refresh leaves the rows already shown unchanged.
        assertEquals(TITLES, rows(a));
    }

    // The system hands a CANCEL to the manager at once, ahead of its queued work
    private void cancelManager() {
        // The intent is passed straight to onStartCommand rather than started, so the CANCEL comes
        // before any work the manager has queued.
        this.host.service(Audioplayer_1594093708_c08eec4237_PlaylistManager.class).onStartCommand(
                new Intent(MANAGER + "action.CANCEL"), 0, 100);
    }

    @Test
    public void cancelStopsTheLoad() {
        var a = this.launch();
        // The cancel comes before the first answer, so the load is stopped before anything is
        // expanded or shown.
        this.cancelManager();
        this.await("ERROR:CANCELLED_LOADING");
        assertEquals(List.of("ERROR:CANCELLED_LOADING"), this.broadcasts);
        assertTrue(rows(a).isEmpty());
    }

    @Test
    public void cancelStopsTheExpansion() {
        var a = this.launch();
        // The first answer, NOT_LOADED, means the load is over and the expansion is under way when
        // the cancel comes.
        this.host.waitFor(() -> this.broadcasts.size() == 1);
        this.cancelManager();
        this.await("ERROR:CANCELLED_EXPANDING");
        assertFalse(this.broadcasts.contains("PLAYLIST_EXPANDED"));
        assertTrue(rows(a).isEmpty());
        // A cancelled expansion is never saved.
        assertFalse(this.saved.exists());
    }

    @Test
    public void prevAndNextMoveTheSelectionWhenTheServiceIsNotPlayingTheList() {
        var a = this.launch();
        this.await("PLAYLIST_SAVED");
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        // The selection traced through the clicks: next selects row 0, next selects row 1, prev
        // returns to row 0, and a second prev stays on row 0.
        int[] buttons = {R.id.next, R.id.next, R.id.prev, R.id.prev};
        int[] selected = {0, 1, 0, 0};
        for (int i = 0; i < buttons.length; i++) {
            a.findViewById(buttons[i]).performClick();
            this.host.settle();
            for (int row = 0; row < 3; row++) {
                // The selected row is the only one activated; every other row is checked to be
                // off.
                assertEquals("click " + i, row == selected[i], list.getChildAt(row).isActivated());
            }
        }
    }

    @Test
    public void shareTellsWhatIsListenedTo() {
        var a = this.launch();
        this.await("PLAYLIST_SAVED");
        // Share on the toolbar speaks of the whole app, not of one track.
        menu(a).performIdentifierAction(R.id.share, 0);
        assertEquals("Listening to Lagu Nussa dan Rara", this.sentText());

        // A long press on a row opens its context menu, whose Share shares that track
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        // performLongClick returns true only when the long press was handled, here by opening the
        // row's context menu.
        assertTrue(list.getChildAt(1).performLongClick());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if ("Share".equals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(null, i, i);
            }
        }
        this.host.settle();
        // Row 1's Share names that track.
        assertEquals("Listening to Rara Bermain", this.sentText());
    }

    // The playlist that the screen builds when it is not expandable, made the same way
    private static Playlist fixedList(Context context) {
        Resources res = context.getResources();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // The part before the slash matches the folder that the loaded copy reports later in the
        // store test.
        expander.name = "Audioplayer_1594093708_c08eec4237/playlist_0";
        expander.expandState = FIXED;
        expander.setTracks(res.getStringArray(R.array.Audioplayer_1594093708_c08eec4237_track_files),
                res.getStringArray(R.array.Audioplayer_1594093708_c08eec4237_track_titles),
                res.getStringArray(R.array.Audioplayer_1594093708_c08eec4237_track_descriptions),
                res.getStringArray(R.array.Audioplayer_1594093708_c08eec4237_track_types));
        return expander.build();
    }

    @Test
    public void theFixedListNamesItsAssetsAndMovesAsTheModesSay() throws Exception {
        // The bool is true in this app, and a test cannot add the resource that would flip it; so
        // the screen's fixed-list steps run here, with the screen as the context.
        assertTrue(Playlist.isExpandable(this.app));
        var a = this.launch();
        // Built with the launched screen as its context, as the screen itself would build it.
        Playlist p = fixedList(a);
        assertEquals(FIXED, p.expandState);
        assertEquals("Lagu Nussa dan Rara", p.title);
        for (AudioItem item : p.items) {
            assertTrue(item.isAsset() && !item.isDownloadable() && !item.type.isLiveStream());
            // Opening each item as an asset under the playlist's folder throws if any file is
            // missing.
            a.getAssets().open(p.folder + "/" + item.uri).close();
        }
        // OFF: nothing before the first track or after the last, and the index stays
        assertEquals(TITLES.get(0), p.next(MANUAL).title);
        assertNull(p.previous());
        // From the last track, OFF gives no next track.
        p.setCurrentIndex(2);
        assertNull(p.next(AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        // ONE_TRACK: a track's end repeats it; a press of next moves on, wrapping
        p.repeatMode = ONE_TRACK;
        // ONE_TRACK makes the end of track 2 return track 2 again.
        assertEquals(TITLES.get(2), p.next(AUTOMATIC).title);
        // A manual next ignores ONE_TRACK and wraps from track 2 to track 0.
        assertEquals(TITLES.get(0), p.next(MANUAL).title);
        p.repeatMode = ALL_TRACKS;
        // ALL_TRACKS wraps both ways: back from track 0 gives track 2, and the end of track 2
        // gives track 0.
        assertEquals(TITLES.get(2), p.previous().title);
        assertEquals(TITLES.get(0), p.next(AUTOMATIC).title);
        // SHUFFLE: a fresh order of every track, led by the current one, which the moves follow
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        // The current track is 0 when shuffle runs, so the order starts with 0.
        List<Integer> order = p.shuffleOrder;
        assertEquals(Set.of(0, 1, 2), new HashSet<>(order));
        assertEquals(0, (int) order.get(0));
        // Moves follow the order rather than the index: order[1], then order[2], then a wrap to
        // order[0], and previous wraps back to order[2].
        assertSame(p.getItem(order.get(1)), p.next(AUTOMATIC));
        assertSame(p.getItem(order.get(2)), p.next(MANUAL));
        assertSame(p.getItem(order.get(0)), p.next(AUTOMATIC));
        assertSame(p.getItem(order.get(2)), p.previous());
        p.repeatMode = OFF;
        // Now at the end of the order, so OFF gives no next track.
        assertNull(p.next(MANUAL));
        // A second list built from the application context counts as a match, and null never
        // matches.
        assertTrue(p.matches(fixedList(this.app)));
        assertFalse(p.matches(null));
    }

    @Test
    public void theStoreKeepsThePlaylistAndReportsWhatItCannotLoad() throws Exception {
        var store = new PlaylistStore();
        // A missing file is reported as an exception, not as a state.
        assertThrows(FileNotFoundException.class, () -> store.load(this.app, "none.json"));
        // Valid JSON that has only an id and a timestamp loads as FAILED.
        this.writeSaved("{\"id\": \"x\", \"timestamp\": 1}");
        store.load(this.app, this.saved.getName());
        assertEquals(LoadState.FAILED, store.state);

        Playlist p = fixedList(this.app);
        // Index 1 and a shuffled order are set before saving, so the loaded copy below can be
        // compared on both.
        p.setCurrentIndex(1);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        new PlaylistStore(p).save(this.app, this.saved.getName());
        var cancelled = new PlaylistStore();
        // A store marked cancelled before loading still reports cancelled after load.
        cancelled.state = LoadState.CANCELLED;
        cancelled.load(this.app, this.saved.getName());
        assertTrue(cancelled.isCancelled());

        var loaded = new PlaylistStore();
        loaded.load(this.app, this.saved.getName());
        assertEquals(LoadState.LOADED, loaded.state);
        Playlist copy = new Playlist(loaded, this.app);
        // Items, shuffle order, current index and folder all survive the save and load.
        assertEquals(p.items, copy.items);
        assertEquals(p.shuffleOrder, copy.shuffleOrder);
        assertEquals(1, copy.getCurrentIndex());
        assertEquals("Audioplayer_1594093708_c08eec4237", copy.folder);
    }

    @Test
    public void audioItemsCompareByAddressAndTellTheirKind() {
        AudioItem web = new AudioItem(), other = new AudioItem();
        web.uri = "https://Host/a";
        other.uri = "http://host/a/";
        assertEquals("host/a", AudioItem.reduceUri(other.uri));
        // areSame compares reduced addresses, so http and https and the host's case do not matter,
        // while equals still tells the two items apart.
        assertTrue(AudioItem.areSame(web, other));
        assertFalse(web.equals(other) || AudioItem.areSame(web, null));
        assertTrue(web.isWebUrl() && web.isDownloadable() && !web.isAsset());
        other.uri = "file:///sdcard/a.wav";
        // A file URI is neither an asset nor a web URL.
        assertFalse(other.isAsset() || other.isWebUrl());
    }
}
