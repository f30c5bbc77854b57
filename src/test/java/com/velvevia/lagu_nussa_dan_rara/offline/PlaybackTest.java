/*
 * Drives the player screen under Robolectric. Each test launches the activity, taps rows and
 * buttons, and advances the main looper's clock so the shadow MediaPlayer plays. It then checks
 * the views, the service's state, and the state and error broadcasts gathered in events. media()
 * gives every bundled asset a duration before any launch, keyed by the asset's offset, so the
 * player the service opens can find it. Each interaction is followed by host.settle() before
 * asserting, and a new host is made when a test needs a service with no earlier state.
 */
package com.velvevia.lagu_nussa_dan_rara.offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velvevia.lagu_nussa_dan_rara.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Playback from the app's start: the screen bound to the real AudioService, the bundled tracks
 * played by Robolectric's MediaPlayer, which is told each track's length.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * These prefixes are joined with suffixes such as STATE, ERROR_MESSAGE, TRACK_INDEX,
     * STATE_CHANGED and ERROR to form the service's extra keys and broadcast actions.
     */
    private static final String EXTRA = "com.example.lagu_nussa_dan_rara.offline.extra.";
    private static final String BROADCAST = "com.example.lagu_nussa_dan_rara.offline.broadcast.";
    /**
     * The receiver registered in launch fills this in arrival order; each entry is a state name or
     * an error message.
     */
    private final List<String> events = new ArrayList<>();
    private AppHost host;
    private Audioplayer_1594093708_c08eec4237 activity;
    private ActivityController<Audioplayer_1594093708_c08eec4237> controller;

    @Before
    public void media() throws IOException {
        // An asset's file descriptor is known to the shadow by its offset in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Durations are in milliseconds with no preparation delay: 3000 shows as 0:03, 4000 as
        // 0:04 and 65000 as 1:05.
        ShadowMediaPlayer.addMediaInfo(track("nussa_pagi.wav"), new MediaInfo(3000, 0));
        ShadowMediaPlayer.addMediaInfo(track("rara_bermain.wav"), new MediaInfo(4000, 0));
        ShadowMediaPlayer.addMediaInfo(track("lagu_tidur.wav"), new MediaInfo(65000, 0));
    }

    private static DataSource track(String file) throws IOException {
        // The descriptor is closed once the DataSource is built; the transform set in media()
        // turns it into a key based on its offset.
        try (AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audioplayer_1594093708_c08eec4237/" + file)) {
            return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                    fd.getLength());
        }
    }

    /**
     * Starts the app, noting the service's states and error messages in events.
     */
    private void launch(Intent intent) {
        this.host = new AppHost();
        IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
        filter.addAction(BROADCAST + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the activity is built so the first broadcasts are caught; a broadcast
        // without a STATE extra is recorded by its error message instead.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent broadcast) {
                        String state = broadcast.getStringExtra(EXTRA + "STATE");
                        PlaybackTest.this.events.add((state != null) ? state
                                : broadcast.getStringExtra(EXTRA + "ERROR_MESSAGE"));
                    }
                }, filter);
        // setup() takes the activity through create, start and resume before the test touches it.
        this.controller = Robolectric.buildActivity(Audioplayer_1594093708_c08eec4237.class, intent)
                .setup();
        this.activity = this.controller.get();
        RecyclerView list = (RecyclerView) this.activity.findViewById(R.id.recycler);
        // Three rows means the bundled playlist has loaded; settle then lets the rest of startup
        // finish.
        this.host.waitFor(() -> list.getChildCount() == 3);
        this.host.settle();
    }

    private AudioService service() {
        return this.host.service(AudioService.class);
    }

    private void tapRow(int position) {
        RecyclerView list = (RecyclerView) this.activity.findViewById(R.id.recycler);
        // The child index stands for the track position, which holds while all three rows are on
        // screen.
        list.getChildAt(position).performClick();
        this.host.settle();
    }

    private void click(int id) {
        this.activity.findViewById(id).performClick();
        this.host.settle();
    }

    private String text(int id) {
        return ((TextView) this.activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return this.activity.findViewById(id).getVisibility();
    }

    private void play(long millis) {
        // Advancing the main looper's clock drives both the shadow player's progress and the
        // screen's timed updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        this.host.settle();
    }

    @Test
    public void tapOnARowPlaysItsTrack() {
        this.launch(null);
        this.tapRow(2);

        // Preparing comes before Playing; with no preparation delay both arrive within the tap's
        // settle.
        assertEquals(List.of("Preparing", "Playing"), this.events);
        assertEquals("Lagu Tidur", this.text(R.id.track_title));
        // The bar's range is the track's duration in milliseconds.
        assertEquals(65000, ((SeekBar) this.activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:00", this.text(R.id.time_current));
        assertEquals("1:05", this.text(R.id.time_total));
        assertEquals(View.VISIBLE, this.visibility(R.id.pause));
        assertEquals(View.GONE, this.visibility(R.id.play));
    }

    @Test
    public void pausePlayStopPreviousAndNext() {
        this.launch(null);
        this.tapRow(0);
        this.click(R.id.pause);
        assertEquals(AudioService.State.Paused, this.service().getState());
        assertEquals(View.VISIBLE, this.visibility(R.id.play));
        // The current time blinks while paused
        this.play(500);
        // Half a second later the time is hidden, and after a further half second it shows again.
        assertEquals(View.INVISIBLE, this.visibility(R.id.time_current));
        this.play(500);
        assertEquals(View.VISIBLE, this.visibility(R.id.time_current));

        this.click(R.id.play);
        assertEquals(AudioService.State.Playing, this.service().getState());
        // One second of play moves the displayed time from 0:00 to 0:01.
        this.play(1000);
        assertEquals("0:01", this.text(R.id.time_current));

        // From the first track, next goes to row 1 and prev returns to row 0.
        this.click(R.id.next);
        assertEquals("Rara Bermain", this.text(R.id.track_title));
        this.click(R.id.prev);
        assertEquals("Nussa Pagi", this.text(R.id.track_title));
        this.play(1000);

        // Stop is an options menu item, not a view, so it is clicked through the activity's
        // shadow.
        shadowOf(this.activity).clickMenuItem(R.id.stop);
        this.host.settle();
        assertEquals(AudioService.State.Stopped, this.service().getState());
        // Stopping also rewinds: the bar and the time return to zero and the play button comes
        // back.
        assertEquals(0, ((SeekBar) this.activity.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", this.text(R.id.time_current));
        assertEquals(View.VISIBLE, this.visibility(R.id.play));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        this.launch(null);
        this.tapRow(2);
        SeekBar bar = (SeekBar) this.activity.findViewById(R.id.seekbar);
        // A drag to the bar's middle
        float y = bar.getHeight() / 2f;
        float start = bar.getPaddingLeft() + 1;
        // This is the midpoint between the start and the inner right edge, which drags the thumb
        // to about half the range.
        float middle = (start + bar.getWidth() - bar.getPaddingRight()) / 2f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, start, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, middle, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, middle, y, 0));
        this.host.settle();

        int position = this.service().getCurrentPosition();
        // Half of the 65000 ms track is 32500; the 1000 ms delta accepts 31500 to 33500 because
        // the pixel point is only near the exact middle.
        assertEquals(32500, position, 1000);
        assertEquals(TimeFormatter.format(position), this.text(R.id.time_current));
    }

    @Test
    public void atATracksEndTheRepeatModeDecides() {
        this.launch(null);
        this.tapRow(1);
        // Row 1 lasts 4000 ms; at its end, with repeat off, playback moves on to the next row,
        // Lagu Tidur.
        this.play(4000);
        assertEquals("Lagu Tidur", this.text(R.id.track_title));
        // Lagu Tidur is the last row, so its end stops playback rather than wrapping.
        this.play(65000);
        assertEquals(AudioService.State.Stopped, this.service().getState());

        // The first click on the repeat indicator turns on repeating the current song, and the
        // second turns on repeating all songs, each announced by a toast.
        this.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        this.tapRow(0);
        // Nussa Pagi lasts 3000 ms; at its end it is prepared and played again, so the last four
        // events repeat the pair and the same track stays current.
        this.play(3000);
        assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing"),
                this.events.subList(this.events.size() - 4, this.events.size()));
        assertEquals("Nussa Pagi", this.service().getNowPlayingText());

        this.click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        this.tapRow(2);
        // With all songs repeating, the end of the last row wraps to the first and playback
        // continues.
        this.play(65000);
        assertEquals("Nussa Pagi", this.text(R.id.track_title));
        assertEquals(AudioService.State.Playing, this.service().getState());
    }

    @Test
    public void shuffleFollowsItsOrderAndTheModesOutliveTheScreen() {
        this.launch(null);
        this.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, this.service().getShuffleMode());
        // shuffleOrder lists track positions in play order; the test starts on its first entry and
        // expects its second to follow.
        List<Integer> order = this.service().getPlaylist().shuffleOrder;
        this.tapRow(order.get(0));
        // Playing for exactly the current track's duration reaches its end.
        this.play(this.service().getDuration());
        assertEquals(this.service().getPlaylist().getItem(order.get(1)),
                this.service().getCurrentItem());

        // Repeat is set to the current song before the screen is destroyed. After relaunch, one
        // more click gives all songs and the shuffle click turns shuffle off, so both modes were
        // kept across the screen's life.
        this.click(R.id.indicator_repeat);
        this.controller.pause().stop().destroy();
        this.host.settle();
        this.launch(null);
        this.click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        this.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnplayableTrackShowsWhy() throws IOException {
        // Setting this asset as the data source throws, so row 1 fails before it prepares.
        ShadowMediaPlayer.addException(track("rara_bermain.wav"), new IOException("unreadable"));
        MediaInfo failing = new MediaInfo(3000, 0);
        // The error is scheduled 1000 ms into Nussa Pagi's 3000 ms.
        failing.scheduleErrorAtOffset(1000, 1, 0);
        ShadowMediaPlayer.addMediaInfo(track("nussa_pagi.wav"), failing);
        this.launch(null);

        this.tapRow(1);
        assertEquals("Unable to play Rara Bermain", this.text(R.id.track_title));
        // The failure arrives as a Stopped state followed by an error broadcast that names the
        // track.
        assertEquals(List.of("Stopped", "Unable to play Rara Bermain"), this.events);

        // A player error mid-track stops without going on to the next
        this.tapRow(0);
        // 5000 ms would cover the whole 3000 ms track, but the error at 1000 ms ends it. The title
        // then shows the failure while the service's now-playing text keeps the track name.
        this.play(5000);
        assertEquals("Unable to play Nussa Pagi", this.text(R.id.track_title));
        assertEquals(AudioService.State.Stopped, this.service().getState());
        assertEquals("Nussa Pagi", this.service().getNowPlayingText());
    }

    @Test
    public void theAutoPlayTrackOfTheLaunchPlaysOnceBound() {
        // Track position 1 is Rara Bermain, which starts once the service is bound, with no tap.
        this.launch(new Intent().putExtra("AutoPlayTrack", 1));
        assertEquals(AudioService.State.Playing, this.service().getState());
        assertEquals("Rara Bermain", this.text(R.id.track_title));
    }

    @Test
    public void anotherAppTakingTheAudioForAWhilePausesIt() {
        this.launch(null);
        this.tapRow(0);
        // This is the listener from the app's last audio focus request; calling it delivers the
        // focus changes the system would send.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) this.activity
                .getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // A transient loss pauses, which shows the play button; regaining focus resumes, which
        // shows pause.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        this.host.settle();
        assertEquals(View.VISIBLE, this.visibility(R.id.play));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        this.host.settle();
        assertEquals(View.VISIBLE, this.visibility(R.id.pause));

        // Paused by the user meanwhile, it stays paused
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        this.click(R.id.pause);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        this.host.settle();
        assertEquals(AudioService.State.Paused, this.service().getState());
    }

    @Test
    public void aDownloadsPlayIntentLoadsThePlaylistWhenTheAppIsGone() {
        this.launch(null);
        // Waits until the playlist has been saved, so the load intent below has a file to read.
        String id = this.service().getPlaylist().id;
        ContextWrapper app = RuntimeEnvironment.getApplication();
        this.host.waitFor(() -> Audioplayer_1594093708_c08eec4237_PlaylistManager.readStatus(app)
                == PlaylistStatus.SAVED);

        // A new service, without a playlist
        this.host = new AppHost();
        // This intent loads the saved playlist file; it goes to the service wrapped in an
        // immutable PendingIntent.
        Intent load = Audioplayer_1594093708_c08eec4237_PlaylistManager.createLoadIntent(app,
                "Audioplayer_1594093708_c08eec4237_playlist.json");
        // As the download's PendingIntent sends it
        app.startService(new Intent(this.service().getPlayAction(), null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 2).putExtra(EXTRA + "PLAYLIST_ID", id)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        // Waits until playback begins, then checks that row 2's track is the one playing.
        this.host.waitFor(() -> this.service().isPlaying());
        assertEquals("Lagu Tidur", this.service().getNowPlayingText());
    }
}
