/*
 * Plays one playlist's tracks through a single MediaPlayer that is replaced for each track.
 * Commands arrive as start intents. onPlay either plays at once or, when the playlist is not held,
 * records a pending track and fires the intent that loads the playlist; the playlist manager's
 * static callbacks then post the loaded playlist to the main thread through the live instance.
 * Each track is prepared asynchronously, and the state field, mirrored into the playlist and
 * broadcast on every change, decides in onPrepared whether playback starts. Losing audio focus
 * pauses playback, and a temporary loss may resume it later.
 */
package com.velvevia.lagu_nussa_dan_rara.offline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.velvevia.lagu_nussa_dan_rara.R;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a {@link MediaPlayer}. The screen binds it to read its state,
 * sends it PLAY, PAUSE, STOP, NEXT and PREVIOUS intents, and follows it through the local
 * broadcasts STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR.
 */
public class AudioService extends Service {
    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String EXTRA_TRACK_INDEX = "com.example.lagu_nussa_dan_rara.offline.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.example.lagu_nussa_dan_rara.offline.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT =
            "com.example.lagu_nussa_dan_rara.offline.extra.PLAYLIST_LOAD_INTENT";

    /**
     * The screen keeps its cache map under this name in AudioCacheService's registry.
     */
    private static final String SHARED_CACHE_FILENAME = "audio_cache.dat";

    /**
     * The running service, for the playlist manager's static calls; null while none runs.
     */
    private static volatile AudioService instance;

    /**
     * Where the next track starts, in milliseconds; used up by that track.
     */
    public int startPosition;

    /**
     * The handler runs on the main thread, where the lifecycle callbacks also run, so playlist
     * hand-offs from the worker thread touch the fields only there.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private State state = State.Stopped;
    /**
     * True only between onPrepared and the next releasePlayer; duration, position and seeking
     * depend on it.
     */
    private boolean prepared;
    /**
     * Set for each track in startTrack; it is true only when a web track plays from its URI
     * because it has no cached copy.
     */
    private boolean streaming;
    /**
     * Set when a temporary focus loss pauses playback. It is cleared on every focus gain, on a
     * permanent loss and on a user PAUSE.
     */
    private boolean autoResume;

    // A PLAY whose playlist is still being loaded
    private String pendingPlaylistId;
    /**
     * -1 means no track waits. Only pendingPlaylistId is cleared when a pending PLAY is played or
     * cancelled; the index keeps its value.
     */
    private int pendingTrackIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        AudioService.instance = this;
    }

    @Override
    public void onDestroy() {
        if (AudioService.instance == this) {
            AudioService.instance = null;
        }
        this.releasePlayer();
        this.audioManager.abandonAudioFocus(this.focusListener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Carries out the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent, or one with no action, matches none of the actions below and does
        // nothing.
        String action = (intent != null) ? intent.getAction() : null;
        if (this.getPlayAction().equals(action)) {
            this.onPlay(intent);
        } else if (this.getPauseAction().equals(action)) {
            // Paused by the user, it stays paused when the audio focus comes back
            this.autoResume = false;
            this.pause();
        } else if (this.getStopAction().equals(action)) {
            this.stop();
        } else if (this.getNextAction().equals(action)) {
            if (this.playlist != null) {
                // MANUAL tells the playlist that the user asked for the step. A null result leaves
                // the current playback as it is.
                AudioItem item = this.playlist.next(Playlist.AdvanceType.MANUAL);
                if (item != null) {
                    this.startTrack(item);
                }
            }
        } else if (this.getPreviousAction().equals(action)) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.previous();
                if (item != null) {
                    this.startTrack(item);
                }
            }
        }
        // With START_NOT_STICKY, a service killed by the system is not recreated to repeat a
        // command.
        return START_NOT_STICKY;
    }

    /**
     * Called by the playlist manager on its worker thread once it has loaded a playlist.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        AudioService.offerPlaylist(playlist);
    }

    /**
     * Called by the playlist manager on its worker thread with the playlist that it has just
     * expanded; a waiting PLAY takes it if it holds the track.
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        AudioService.offerPlaylist(playlist);
    }

    /**
     * Hands the playlist to the running service, on the main thread, for a PLAY that waits for it.
     */
    private static void offerPlaylist(final Playlist playlist) {
        final AudioService service = AudioService.instance;
        if ((service != null) && (playlist != null)) {
            // The instance is read once into service, so the null check and the post use the same
            // object. The post moves the hand-off from the worker thread to the main thread.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPending(playlist);
                }
            });
        }
    }

    /**
     * Plays the waiting track once a playlist with its id arrives that holds it.
     */
    private void playPending(final Playlist playlist) {
        // Playlists with another id, a pending index of -1, or an index beyond the loaded size are
        // ignored. A playlist offered before it holds the track therefore leaves the request
        // waiting for a later expansion.
        if ((this.pendingPlaylistId != null) && this.pendingPlaylistId.equals(playlist.id)
                && (this.pendingTrackIndex >= 0) && (this.pendingTrackIndex < playlist.size())) {
            // The id is cleared first, so a later offer of the same playlist does not restart the
            // track.
            this.pendingPlaylistId = null;
            this.playlist = playlist;
            this.playlist.setCurrentIndex(this.pendingTrackIndex);
            this.startTrack(this.playlist.getCurrentItem());
        }
    }

    public String getPlayAction() {
        return "com.example.lagu_nussa_dan_rara.offline.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.example.lagu_nussa_dan_rara.offline.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.example.lagu_nussa_dan_rara.offline.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.example.lagu_nussa_dan_rara.offline.audio.action.NEXT";
    }

    public String getPreviousAction() {
        return "com.example.lagu_nussa_dan_rara.offline.audio.action.PREVIOUS";
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    /**
     * The track the player holds, or last held.
     */
    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    /**
     * The current track's title, or "" without one.
     */
    public String getNowPlayingText() {
        return ((this.currentItem != null) && (this.currentItem.title != null))
                ? this.currentItem.title : "";
    }

    public boolean isPrepared() {
        return this.prepared;
    }

    public boolean isPlaying() {
        return this.state == State.Playing;
    }

    public boolean isPaused() {
        return this.state == State.Paused;
    }

    public boolean isStopped() {
        return this.state == State.Stopped;
    }

    /**
     * True while playing from the network rather than from the app or a cached copy.
     */
    public boolean isStreaming() {
        return this.isPlaying() && this.streaming;
    }

    public State getState() {
        return this.state;
    }

    /**
     * The track's length in milliseconds, -1 until it is prepared.
     */
    public int getDuration() {
        return this.prepared ? this.player.getDuration() : -1;
    }

    /**
     * The playing position in milliseconds, -1 until the track is prepared.
     */
    public int getCurrentPosition() {
        return this.prepared ? this.player.getCurrentPosition() : -1;
    }

    /**
     * Moves the track to the position; a track still preparing starts there.
     */
    public void seekTo(final int position) {
        if (this.prepared) {
            this.player.seekTo(position);
        } else {
            this.startPosition = position;
        }
        // The broadcast goes out in both cases, so listeners learn the new position even before
        // the track is prepared.
        Intent intent = this.newBroadcast("POSITION_CHANGED");
        intent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.SEEK_POSITION", position);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Whether playback paused by another app taking the audio focus for a while resumes when the
     * focus comes back.
     */
    public void setAutoResume(final boolean autoResume) {
        this.autoResume = autoResume;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (this.playlist != null) ? this.playlist.shuffleMode
                : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * PLAY with TRACK_INDEX plays that track, or resumes it when it is the paused one; -1 resumes,
     * or plays the first track in play order. With a PLAYLIST_ID the service does not hold (a
     * finished download after the app was gone), the playlist is loaded first and the track plays
     * when it arrives.
     */
    private void onPlay(final Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Example: a PLAY for playlist "b" while "a" is held saves "b" and the index, sends the
        // load intent and returns; the track starts in playPending once "b" arrives. A request
        // without PLAYLIST_ID always uses the playlist already held.
        if ((playlistId != null)
                && ((this.playlist == null) || !playlistId.equals(this.playlist.id))) {
            this.pendingPlaylistId = playlistId;
            this.pendingTrackIndex = index;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Without a load intent, the request stays pending until another load offers that
            // playlist.
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // Without a load the track can't be found
                    this.pendingPlaylistId = null;
                }
            }
            return;
        }
        // With no playlist, or an index at or past its end, the request is ignored.
        if ((this.playlist == null) || (index >= this.playlist.size())) {
            return;
        }
        // With -1, a paused track resumes and a stopped service starts the playlist's next track
        // in MANUAL order, stopping again if there is none. In Preparing or Playing, nothing
        // changes.
        if (index == -1) {
            if (this.state == State.Paused) {
                this.resume();
            } else if (this.state == State.Stopped) {
                // No track chosen: the first in play order
                this.startTrack(this.playlist.next(Playlist.AdvanceType.MANUAL));
            }
            return;
        }
        // The tracks are compared with areSame, so the same track reached under another scheme
        // still counts as the current one.
        if ((this.state != State.Stopped)
                && AudioItem.areSame(this.playlist.getItem(index), this.currentItem)) {
            // The player holds this track already: a paused one goes on, a playing one plays on
            if (this.state == State.Paused) {
                this.resume();
            }
            return;
        }
        this.playlist.setCurrentIndex(index);
        this.startTrack(this.playlist.getCurrentItem());
    }

    /**
     * Opens the track in a new player and prepares it; it starts once prepared. A bundled track
     * plays from the assets, a web track from its cached copy when there is one.
     */
    private void startTrack(final AudioItem item) {
        // Releasing the old player also clears prepared, so duration and position read -1 until
        // the new player is ready.
        this.releasePlayer();
        this.currentItem = item;
        if (item == null) {
            this.stop();
            return;
        }
        // Listeners hear of the new track and its title before preparation starts, so they are
        // told even when opening it fails.
        this.broadcastManager.sendBroadcast(this.newBroadcast("TRACK_CHANGED"));
        Intent textIntent = this.newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.NOW_PLAYING_TEXT",
                this.getNowPlayingText());
        this.broadcastManager.sendBroadcast(textIntent);

        this.player = new MediaPlayer();
        this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.player.setOnPreparedListener(this.preparedListener);
        this.player.setOnCompletionListener(this.completionListener);
        this.player.setOnErrorListener(this.errorListener);
        this.streaming = false;
        try {
            if (item.isAsset()) {
                // Asset paths are relative to the playlist's folder in the app's assets; for
                // example, folder "pl1" and uri "a.mp3" give "pl1/a.mp3".
                AssetFileDescriptor fd =
                        this.getAssets().openFd(this.playlist.folder + "/" + item.uri);
                try {
                    this.player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                            fd.getLength());
                } finally {
                    // The descriptor is closed whether or not setDataSource succeeds.
                    fd.close();
                }
            } else {
                // Only web tracks look for a cached copy. Other URIs with a scheme are opened
                // directly and never count as streaming.
                String cachedPath = item.isWebUrl() ? AudioService.getCachedPath(item.uri) : null;
                if (cachedPath != null) {
                    this.player.setDataSource(cachedPath);
                } else {
                    this.player.setDataSource(item.uri);
                    this.streaming = item.isWebUrl();
                }
            }
            // The state becomes Preparing before prepareAsync, so a PAUSE that arrives during
            // preparation can change it, and onPrepared then decides whether to start.
            this.setState(State.Preparing);
            this.player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException
                | SecurityException e) {
            // Any failure while opening the source stops the service and broadcasts ERROR.
            this.fail();
        }
    }

    /**
     * The file of the track's cached copy in the screen's cache map, or null when it has none
     * whose file exists.
     */
    private static String getCachedPath(final String uri) {
        // Only the map registered under SHARED_CACHE_FILENAME is consulted; when none is
        // registered, the track streams.
        AudioCacheMap cache = AudioCacheService.getCache(SHARED_CACHE_FILENAME);
        if ((cache != null) && cache.isCached(uri)) {
            String path = cache.getFilePath(uri);
            // The file is checked as well, so an entry still marked cached whose file is gone
            // falls back to streaming.
            if ((path != null) && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    /**
     * Starts the prepared player, taking the audio focus.
     */
    private void startPlayer() {
        // Playback goes on even without the focus; the listener pauses it when another app takes it
        this.audioManager.requestAudioFocus(this.focusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        this.player.start();
        this.setState(State.Playing);
    }

    private void pause() {
        // In Stopped and Paused, nothing changes.
        if (this.state == State.Playing) {
            this.player.pause();
            this.setState(State.Paused);
        } else if (this.state == State.Preparing) {
            // The prepared listener then leaves it paused
            this.setState(State.Paused);
        }
    }

    private void resume() {
        // Example: a track paused while preparing, then PLAY with -1. prepared is false, so the
        // state goes back to Preparing, and onPrepared starts the track once it is ready.
        if (this.prepared) {
            this.startPlayer();
        } else {
            this.setState(State.Preparing);
        }
    }

    private void stop() {
        this.releasePlayer();
        this.audioManager.abandonAudioFocus(this.focusListener);
        this.setState(State.Stopped);
        // Ends the started state only: while the screen is bound, the service stays
        this.stopSelf();
    }

    /**
     * Stops and tells why: the title is cleared on Stopped, so the error text comes after.
     */
    private void fail() {
        AudioItem item = this.currentItem;
        // The name is taken before stop, and the URI stands in for a missing or empty title.
        String name = ((item.title != null) && (item.title.length() > 0)) ? item.title : item.uri;
        this.stop();
        Intent intent = this.newBroadcast("ERROR");
        intent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.ERROR_MESSAGE",
                this.getString(R.string.unable_to_play_track, name));
        this.broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
        // prepared is cleared even without a player, so getDuration and getCurrentPosition never
        // reach a null player.
        this.prepared = false;
    }

    private void setState(final State state) {
        this.state = state;
        if (this.playlist != null) {
            // The playlist keeps its own copy of the player state.
            this.playlist.playerState = state;
        }
        Intent intent = this.newBroadcast("STATE_CHANGED");
        intent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.STATE", state.name());
        this.broadcastManager.sendBroadcast(intent);
    }

    private Intent newBroadcast(final String name) {
        // All broadcasts share this action prefix and the default category, which receivers filter
        // on.
        Intent intent = new Intent("com.example.lagu_nussa_dan_rara.offline.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private final MediaPlayer.OnPreparedListener preparedListener =
            new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(final MediaPlayer mediaPlayer) {
            AudioService.this.prepared = true;
            // A position saved by seekTo before preparation is applied once and then cleared, so
            // the following track starts at 0.
            if (AudioService.this.startPosition > 0) {
                mediaPlayer.seekTo(AudioService.this.startPosition);
                AudioService.this.startPosition = 0;
            }
            // Paused while preparing, it waits for PLAY
            if (AudioService.this.state == State.Preparing) {
                AudioService.this.startPlayer();
            }
        }
    };

    /**
     * At a track's end the playlist picks the next as its repeat and shuffle modes say; at the end
     * of the list the service stops.
     */
    private final MediaPlayer.OnCompletionListener completionListener =
            new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(final MediaPlayer mediaPlayer) {
            // AUTOMATIC lets the playlist apply its repeat and shuffle rules for a natural end,
            // unlike the MANUAL steps taken for NEXT and PLAY.
            AudioItem next = (AudioService.this.playlist != null)
                    ? AudioService.this.playlist.next(Playlist.AdvanceType.AUTOMATIC) : null;
            if (next != null) {
                AudioService.this.startTrack(next);
            } else {
                AudioService.this.stop();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
            AudioService.this.fail();
            // Handled, so no completion follows
            return true;
        }
    };

    private final AudioManager.OnAudioFocusChangeListener focusListener =
            new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(final int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Another app speaks for a while (a call, a prompt): play again after it
                    if (AudioService.this.state == State.Playing) {
                        // Only a playing track is marked for resumption, so a track the user had
                        // already paused stays paused.
                        AudioService.this.pause();
                        AudioService.this.autoResume = true;
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                    // After a permanent loss, playback does not resume by itself; a new PLAY is
                    // needed.
                    AudioService.this.pause();
                    AudioService.this.autoResume = false;
                    break;

                case AudioManager.AUDIOFOCUS_GAIN:
                    // A focus gain resumes playback only after a temporary loss. The flag is
                    // cleared either way, so a later gain does not resume it again.
                    if (AudioService.this.autoResume && (AudioService.this.state == State.Paused)) {
                        AudioService.this.resume();
                    }
                    AudioService.this.autoResume = false;
                    break;

                default:
                    break;
            }
        }
    };
}
