/*
 * Shows one playlist of audio tracks in a list with a playback control panel, and lets the user
 * play, share, download or use a track as a ringtone, notification or alarm sound. In onStart it
 * binds to the playback service and the cache service and registers local broadcast receivers;
 * onStop undoes all of this. A playlist that cannot be refreshed is built at once from four
 * resource arrays. An expandable one is loaded, expanded or saved by a playlist manager service:
 * it is handed over through the manager's static current playlist, and PlaylistManagerReceiver is
 * told of the outcome. Shuffle and repeat modes are kept in shared preferences and copied onto
 * both the activity's playlist and the service's playlist. The track info dialog and the
 * permission flows keep their progress in fields so they can resume after recreation or after an
 * asynchronous result.
 */
package com.velvevia.lagu_nussa_dan_rara.offline;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvevia.lagu_nussa_dan_rara.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * <p>The main audio list activity.</p>
 */
public class Audioplayer_1594093708_c08eec4237 extends AndromoActivity
        implements View.OnClickListener, TrackAdapter.OnTrackClickListener,
        TrackAdapter.OnTrackMenuListener {

    /**
     * Get the activity title that will be reported to analytics services.
     *
     * @return The activity's title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        // onCreate uses the same string resource for the toolbar title, so analytics reports the
        // title the user sees.
        return getString(R.string.Audioplayer_1594093708_c08eec4237_activity_title);
    }

    /**
     * Returns false to the window-colour flag the base activity asks for. This activity colours
     * its own controls panel in onToolbarSwatchReady and applyThemeColors.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Get the parent class names.
     *
     * @return The array of parent class names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // onCreate reads the same array to work out activityIndex, so both places see the same
        // order of class names.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Whether this is a detail activity (true) or top-level activity (false).
     *
     * @return True for a detail activity, false otherwise
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Get the activity type that will be reported to analytics services.
     *
     * @return The activity's type.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Whether the action bar should be shown.
     *
     * @return True if the action bar should show, false
     *         if it should not.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Set the content view.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Called when the ad is done loading if "Delay ad loading" is specified.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayoutView = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayoutView);
    }

    /**
     * Delegates to the single static parentChecker shared by every instance of this activity,
     * always with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Called when the activity is starting.
     *
     * @param savedInstanceState Saved activity state data for re-initialization in case the activity
     *                           is being reloaded, perhaps because of a configuration change
     *                           or coming back from memory eviction due to a low memory condition..
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Nothing below sets the layout, yet every findViewById call after this point depends on
        // it. The views therefore rely on super.onCreate having applied the content view from the
        // setContentView override.
        super.onCreate(savedInstanceState);
        // Obtained here, before onStart registers the three receivers with it and before onStop
        // unregisters them. Both need the same manager instance.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audioplayer_1594093708_c08eec4237_activity_title);

        // Inflate the music controls panel
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        // A null stub means there is nothing to inflate here, and the panel lookups below just
        // find whatever views exist.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            viewStub.setInflatedId(ViewStub.NO_ID);
            // A failed inflation hides the stub, so no empty panel takes up space. The button
            // lookups below then return null and are skipped.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Hook up control buttons to onClick()
        if (this.playButton == null) {
            // Play and pause are kept in fields because updatePlayPauseButtons switches their
            // visibility later. The null checks reuse a button already cached and otherwise look
            // it up once.
            this.playButton = ((ImageButton) this.findViewById(R.id.play));
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = ((ImageButton) this.findViewById(R.id.pause));
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        // Previous, next, shuffle and repeat all route to onClick, which tells them apart by view
        // id. They are not cached because onClick gets the view passed in.
        ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) this.findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Set up the recycler view
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // The list's own size does not change with its contents, which lets RecyclerView skip a
        // full relayout when items change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Determine the index of the current activity class
        if (this.activityIndex == -1) {
            // Each entry is prefixed with getPackageName() plus a dot and compared with the
            // runtime class name; the first match sets the index. Example: entry 2 is "X" and the
            // class is "<package>.X", so activityIndex becomes 2. With no match it stays -1. The
            // share text uses it through ActivityTitles.
            final String[] activityClassNames =
                    this.getResources().getStringArray(R.array.activity_000_classes);
            String activityClassName = this.getClass().getName();
            String activityName =
                    this.getPackageName() + ".";
            this.activityIndex = -1;
            for (int i = 0, len = activityClassNames.length; i < len; ++i) {
                String curName = activityName + activityClassNames[i];
                if (activityClassName.equals(curName)) {
                    this.activityIndex = i;
                    break;
                }
            }
        }

        // Restore state
        boolean trackInfoPending;
        // trackInfoPending ends up true when track info was showing or a lookup was in flight.
        // Only the choice of playlist age limit further down reads it.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            // Each key read here must match the key written in onSaveInstanceState. A key that is
            // absent yields null, false or the given default.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle stores the text into statusText again and writes it into the title
            // view, so the panel shows the same status as before recreation.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            // Both flags must be restored before onCreateOptionsMenu runs. That method decides
            // from them whether to keep the refresh item and whether to start its spinner straight
            // away.
            this.startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Get the auto-play track index if specified
        Intent intent = this.getIntent();
        // -1 means no auto-play was requested. A track index is used by refreshPlaylistView or
        // onServiceConnected, whichever finds both a playlist and a bound service first, and is
        // then reset to -1.
        if (intent != null) {
            this.autoPlayTrack =
                    intent.getIntExtra("AutoPlayTrack", -1);
        }
        // Cleared on every creation, so the auto-start branches in refreshPlaylistView and
        // onServiceConnected only act when this flag has been set afterwards.
        this.pendingAutoStart = false;

        // Load the playlist
        if (!Audioplayer_1594093708_c08eec4237_PlaylistManager.isLoading(this)) {
            // Whether the playlist is expandable is only asked when no load is running. If a load
            // started before recreation, the else branch below reuses the restored flags instead
            // of starting a second load.
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A saved playlist may be loaded if it is at most one day (24 hours) old. When
                // track info was showing or still being fetched before recreation, the limit is 0
                // instead.
                long maxAgeMillis = (!this.showingTrackInfo && !trackInfoPending)
                        ? DateUtils.DAY_IN_MILLIS : 0L;
                // The load result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
                // broadcast, which PlaylistManagerReceiver handles after onStart has registered
                // it.
                this.startPlaylistLoad(maxAgeMillis);
            } else {
                // Create hard-coded playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Uses the same playlist name as startPlaylistExpand. The four arrays are passed
                // in the order files, titles, descriptions, types, and are the same four arrays
                // whose resource ids startPlaylistExpand sends to the manager.
                expander.name = "Audioplayer_1594093708_c08eec4237/playlist_0";
                expander.expandState = Playlist.PlaylistExpander.ExpandState.FIXED;
                Resources res = this.getResources();
                expander.setTracks(res.getStringArray(R.array.Audioplayer_1594093708_c08eec4237_track_files),
                        res.getStringArray(R.array.Audioplayer_1594093708_c08eec4237_track_titles),
                        res.getStringArray(R.array.Audioplayer_1594093708_c08eec4237_track_descriptions),
                        res.getStringArray(R.array.Audioplayer_1594093708_c08eec4237_track_types));
                expander.creationType = Playlist.CreationType.AUTOMATIC;
                // getShuffleMode and getRepeatMode read the saved preferences first, so a newly
                // built playlist starts in the modes the user last picked.
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode(); // Set up playlist
                expander.ownerClassName = this.getClass().getName();
                // The hard-coded playlist is ready at once: refreshPlaylistView creates the
                // adapter now instead of waiting for a manager broadcast.
                this.currentPlaylist = expander.build();
                this.refreshPlaylistView();
            }
        } else {
            // A fresh start while the manager is still loading has no saved flags. So
            // expandability is asked here and the refresh action is shown exactly when the
            // playlist can be expanded.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this);
                this.needRefreshAction = this.playlistExpandable;
            }
            // The menu does not exist yet at this point. startRefreshAnimation therefore only sets
            // startProgressWhenReady, and onCreateOptionsMenu starts the spinner once the refresh
            // item exists.
            if (Audioplayer_1594093708_c08eec4237_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Set preferred sound volume control for this activity
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Same ad container and call as onDelayedAdLoad.
        LinearLayout adLayoutView = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayoutView);

        // Get initial rotation
        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay may give null, and then lastRotation keeps its initial -1.
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the colours from the toolbar theme.
        // onToolbarSwatchReady may recolour the controls later with a concrete text colour.
        this.applyThemeColors(-1);
    }

    /**
     * Requests a background load of the playlist
     *
     * @param maxAgeMillis The maximum age in milliseconds of a saved playlist
     *                     that may be loaded
     */
    private void startPlaylistLoad(final long maxAgeMillis) {
        // The intent names the manager class explicitly, so it goes to that service whatever the
        // action string is. The outcome is reported by broadcast, not by a return value.
        Intent intent = new Intent(
                "com.example.lagu_nussa_dan_rara.offline.Audioplayer_1594093708_c08eec4237.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1594093708_c08eec4237_PlaylistManager.class);
        // Load, save and expand all pass this same file name, so they read and write one stored
        // playlist.
        intent.putExtra("com.example.lagu_nussa_dan_rara.offline.PlaylistManager.extra.FILENAME",
                "Audioplayer_1594093708_c08eec4237_playlist.json");
        // Sent as a long. A saved playlist older than this many milliseconds is the manager's
        // concern; onCreate passes one day, or 0 when track info was involved before recreation.
        intent.putExtra("com.example.lagu_nussa_dan_rara.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        this.startService(intent);
    } // startPlaylistLoad()

    /**
     * Starts the expand operation for the playlist
     */
    private void startPlaylistExpand() {
        // Uses the application context, unlike load and save. The result arrives as a
        // PLAYLIST_EXPANDED broadcast or as an ERROR broadcast with status ERROR_EXPANDING.
        Intent intent = new Intent(
                "com.example.lagu_nussa_dan_rara.offline.Audioplayer_1594093708_c08eec4237.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audioplayer_1594093708_c08eec4237_PlaylistManager.class);

        // Specify the placeholder playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The placeholder carries only name, creation type, modes and owner class, with no tracks.
        // The track data travels as resource ids in the extras below.
        expander.name = "Audioplayer_1594093708_c08eec4237/playlist_0";
        expander.creationType = Playlist.CreationType.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        // Stored through the manager's static setter before startService. startService returns
        // before the service handles the intent, so the placeholder is already in place when
        // EXPAND is processed.
        Audioplayer_1594093708_c08eec4237_PlaylistManager.setCurrentPlaylist(expander.build());

        // Specify various extras
        intent.putExtra("com.example.lagu_nussa_dan_rara.offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1594093708_c08eec4237_track_files);
        // Resource ids are sent instead of the arrays themselves; the manager resolves them to the
        // same four arrays the hard-coded path reads in onCreate.
        intent.putExtra("com.example.lagu_nussa_dan_rara.offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1594093708_c08eec4237_track_titles);
        intent.putExtra("com.example.lagu_nussa_dan_rara.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1594093708_c08eec4237_track_descriptions);
        intent.putExtra("com.example.lagu_nussa_dan_rara.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1594093708_c08eec4237_track_types);
        intent.putExtra("com.example.lagu_nussa_dan_rara.offline.PlaylistManager.extra.FILENAME",
                "Audioplayer_1594093708_c08eec4237_playlist.json");
        // Asks the manager to save after expanding, so PLAYLIST_EXPANDED handling does not queue
        // its own save the way PLAYLIST_LOADED handling does.
        intent.putExtra("com.example.lagu_nussa_dan_rara.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        // The spinner started next stays on until PlaylistManagerReceiver gets PLAYLIST_EXPANDED
        // or an ERROR with status ERROR_EXPANDING.
        this.startService(intent);

        // Show the refresh indicator until the new playlist arrives
        this.startRefreshAnimation();
    }

    /**
     * Starts the save operation for the playlist
     */
    private void startPlaylistSave() {
        // The playlist is not put in the intent. The manager picks it up from its static current
        // playlist, which is set just before the service is started.
        Intent intent = new Intent(
                "com.example.lagu_nussa_dan_rara.offline.Audioplayer_1594093708_c08eec4237.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1594093708_c08eec4237_PlaylistManager.class);
        intent.putExtra("com.example.lagu_nussa_dan_rara.offline.PlaylistManager.extra.FILENAME",
                "Audioplayer_1594093708_c08eec4237_playlist.json");
        // Hands over the same instance that is shown in the list. Mode changes made after this
        // call and before the save runs go into that same object.
        Audioplayer_1594093708_c08eec4237_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
        this.startService(intent);
    }

    /**
     * Called when the activity has detected the user's press of the back key
     */
    @Override
    public void onBackPressed() {
        // Only delegates; back handling is left to the base activity.
        super.onBackPressed();
    }

    /**
     * Called after {@link #onStart()} when the activity is being re-initialized
     * from a previously saved state.
     *
     * @param savedInstanceState Saved activity state data.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Only delegates; all restoring is done in onCreate from the same bundle.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called after the activity has been started or restarted from a stopped state.
     */
    @Override
    public void onStart() {
        // Runs on every start, because onStop unbinds both services and unregisters every
        // receiver.
        super.onStart();

        // Read again on each start so a change in the preferences applies after the activity comes
        // back.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested blocks a second bind while the first connection is still pending.
        // serviceBound becomes true only in onServiceConnected, and onStop clears both flags.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // Bind to the audio service, creating it if necessary
            Intent intent = new Intent("com.example.lagu_nussa_dan_rara.offline.audio.action.START",
                    null, this, AudioService.class);

            // Set extras used to configure the player
            intent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running. The connection arrives
            // asynchronously in serviceConnection, so audioService stays null for a while and the
            // controls that need it do nothing until then.
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Guarded only by cacheServiceBound, which cacheServiceConnection sets on connect and
        // onStop clears after unbinding.
        if (!this.cacheServiceBound) {
            this.bindService(new Intent("com.example.lagu_nussa_dan_rara.offline.AudioCache.action.START",
                    null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive play state changes
        if (this.audioServiceReceiver == null) {
            // Created and registered only when the field is null. onStop unregisters it and sets
            // it back to null, which gives one registration per start-stop cycle.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.example.lagu_nussa_dan_rara.offline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.example.lagu_nussa_dan_rara.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.example.lagu_nussa_dan_rara.offline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.example.lagu_nussa_dan_rara.offline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.example.lagu_nussa_dan_rara.offline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // The receiver drops every broadcast while the service is not playing this activity's
            // playlist. This includes broadcasts that arrive before the service has connected.
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                // Local broadcasts only reach receivers inside this app process.
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver,
                        intentFilter);
            }
        }

        // Register to receive set ringtone events from SetRingtoneService
        if (this.setRingtoneReceiver == null) {
            // SetRingtoneReceiver reacts to neither result, so a ringtone outcome has no effect on
            // this screen.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.example.lagu_nussa_dan_rara.offline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.example.lagu_nussa_dan_rara.offline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver,
                        intentFilter);
            }
        }

        // Register to receive playlist events from the playlist manager
        if (this.playlistManagerReceiver == null) {
            // All five playlist manager actions go to one receiver, which tells them apart by
            // action string.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.example.lagu_nussa_dan_rara.offline.Audioplayer_1594093708_c08eec4237.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.example.lagu_nussa_dan_rara.offline.Audioplayer_1594093708_c08eec4237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.example.lagu_nussa_dan_rara.offline.Audioplayer_1594093708_c08eec4237.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.example.lagu_nussa_dan_rara.offline.Audioplayer_1594093708_c08eec4237.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.example.lagu_nussa_dan_rara.offline.Audioplayer_1594093708_c08eec4237.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver,
                        intentFilter);
            }
        }

        // Runs before the service may have connected. With audioService still null the panel shows
        // the idle state, and onServiceConnected calls this again once the service is available.
        this.refreshPlaybackUi();
    }

    /**
     * Called when the activity has become visible.
     */
    @Override
    public void onResume() {
        // Only delegates; nothing is resumed here, because binding and receivers are set up in
        // onStart.
        super.onResume();
    }

    /**
     * Called when the Activity is going into the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause, so restoreScrollPosition can put the list back after a later
        // refresh or recreation.
        this.saveScrollPosition();
        // Reset here and set again in onRetainCustomNonConfigurationInstance. So it is true only
        // from a configuration-change retention until the next pause.
        this.retaining = false;
    }

    /**
     * When retaining an instance during a configuration change, make a note
     * if we're going to be called again
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        // The platform calls this during a configuration change, after onStop.
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called when the activity is about to be restarted from a stopped state.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // A hard-coded playlist has nothing to reload, so the whole restart step is skipped for
        // it.
        if (this.playlistExpandable) {
            AdManager.onActivityRestart();

            // The status is read from what the manager last recorded. EXPANDED leads to a fresh
            // expand from resources, SAVED leads to a load allowed up to one day old, and any
            // other status does nothing.
            PlaylistStatus currentState = Audioplayer_1594093708_c08eec4237_PlaylistManager.readStatus(this);
            // The early return leaves the method after an expand is started.
            if (currentState == PlaylistStatus.EXPANDED) {
                this.startPlaylistExpand();
                return;
            }
            if (currentState == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Called when the activity is about to be stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while a save is already running, so two save requests for the same file are not
        // queued.
        if (this.playlistExpandable && !Audioplayer_1594093708_c08eec4237_PlaylistManager.isSaving(this)) {
            // Save the playlist to internal storage
            this.startPlaylistSave();
        }

        // Stop cache sync task
        if (this.cacheSyncTask != null) {
            // cancel(true) interrupts the worker, and doInBackground stops at its next isCancelled
            // check. After a cancel, AsyncTask calls onCancelled instead of onPostExecute, so the
            // list is not refreshed from a stopped activity.
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbind from the audio service
        if (this.serviceBound || this.bindRequested) {
            // A requested bind is undone even before its connection has been made. bindRequested
            // is cleared with it so that onStart binds again.
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        // Only unbinds after a connection has been made, because cacheServiceBound is set only in
        // onServiceConnected.
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }

        // Unregister from play state change broadcasts
        if (this.audioServiceReceiver != null) {
            // Unregistering and setting the fields to null means broadcasts sent while stopped are
            // missed. The refreshPlaybackUi call in the next onStart brings the panel back in
            // step.
            this.localBroadcastManager.unregisterReceiver(
                    this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        // Unregister from set ringtone broadcasts
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(
                    this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        // Unregister from playlist manager broadcasts
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(
                    this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Dropping these cached views makes setTrackTitle and refreshPlaybackUi look them up
        // again. A null trackTitleView also makes refreshPlaybackUi take the now-playing text from
        // the service again.
        this.trackTitleView = null;
        this.seekBar = null;

        // Also clears startProgressWhenReady, so a menu re-created later does not start a spinner
        // for an operation this stop has ended.
        this.stopRefreshAnimation();
    }

    /**
     * Called just before the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        // The running lookup is cancelled before super.onDestroy. onSaveInstanceState has already
        // stored pendingTrackItem by this point, so a recreated activity can start the lookup
        // again from the restored item.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        // audioService is dropped as well, so nothing keeps the bound service instance after
        // destruction.
        this.pendingTrackItem = null;
        this.audioService = null;
        // Stops the pause blink so its ticks do not keep running after the activity is gone.
        this.blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Called after the menu is created to update any menu item states and
     * visibility based on menu state.
     *
     * @param menu The application's options menu.
     * @return Returns true to display the menu; false to suppress the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update shuffle sub-menu
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        // The off item is checked only for SEQUENTIAL; every other shuffle mode checks the on
        // item.
        SubMenu subMenuShuffle = (menuItem != null) ? menuItem.getSubMenu() : null;
        // Each step gives null when the menu item or its submenu is missing, so a menu layout
        // without the shuffle submenu is skipped without error.
        menuItem = (subMenuShuffle != null) ? subMenuShuffle.findItem(
                (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on) : null;
        if (menuItem != null) {
            menuItem.setChecked(true);
        }

        // Update repeat options sub-menu
        menuItem = menu.findItem(R.id.repeat_mode);
        // Starts from the off item and switches for ONE_TRACK or ALL_TRACKS. getRepeatMode reads
        // preferences first, so the check mark shows the saved mode even before a playlist exists.
        SubMenu subMenu = (menuItem != null) ? menuItem.getSubMenu() : null;
        if (subMenu != null) {
            int menuItemId = R.id.repeat_mode_off;
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode) {
                case ONE_TRACK:
                    menuItemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    menuItemId = R.id.repeat_mode_all;
                    break;

                default:
                    break;
            }
            menuItem = subMenu.findItem(menuItemId);
            if (menuItem != null) {
                menuItem.setChecked(true);
            }
        }

        // Returns the base result, so the base activity still decides whether the menu is shown.
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called to create the activity's options menu.
     *
     * @param menu The options menu.
     * @return True if the menu was created, false otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Load menu from XML configuration
        MenuInflater inflater = this.getMenuInflater();
        // Every item starts from the XML menu; share and refresh are then kept or removed.
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With showShareOption the share item is pinned to the action bar with its icon; without
        // it the item is removed from the menu.
        if (this.showShareOption) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // needRefreshAction is true only for expandable playlists, so refresh appears only when an
        // expand can be started.
        if (this.needRefreshAction) {
            // Kept so startRefreshAnimation and stopRefreshAnimation can swap the item's action
            // view later.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a spinner that was asked for before the menu existed, for example by
            // onCreate while the manager was still expanding.
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            // With the field null, later animation calls only record startProgressWhenReady and
            // touch no item.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the base overload that takes the inflater, not the one-argument Android method.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Called when one of the options menu items is selected.
     *
     * @param item The menu item that was selected.
     * @return True if the selection was handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Always answers with the no-current-track toast, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The position is saved first, so refreshPlaylistView can scroll back to the same
                // spot once the expanded playlist arrives.
                this.saveScrollPosition();
                // Starts the same expand a restart in the EXPANDED state would start, including
                // the spinner.
                this.startPlaylistExpand();

                // Report refresh event
                Analytics.logEvent("Audio", "Refresh", "Audioplayer_1594093708_c08eec4237");
                handled = true;
                break;

            // The repeat choices count as handled only with a playlist. Without one they go on to
            // the superclass handler.
            case R.id.repeat_mode_all:
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.share: {
                // Built in up to three steps: the service's now-playing text, then the current
                // playlist item, then the activity title as a fallback.
                String subject = "";
                // The service is used only when it is prepared. Now-playing text that is empty or
                // equals the no-track string is left out.
                if ((this.audioService != null) && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0)
                            && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        subject = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isWebUrl()) {
                        if (subject.length() > 0) {
                            subject = subject + " ";
                        }
                        subject = subject + audioItem.uri;
                    }
                } else if ((this.currentPlaylist != null)
                        && (this.currentPlaylist.getCurrentIndex() != -1)) {
                    // Used only when the service is missing or not prepared and the playlist has a
                    // current index.
                    subject = this.describeTrack(this.currentPlaylist.getCurrentItem());
                }
                // Example: no service text and no playlist selection leaves subject empty, and the
                // share text becomes listening_to with the activity's title.
                if (subject.length() == 0) {
                    subject = this.getString(R.string.listening_to,
                            ActivityTitles.get(this, this.activityIndex));
                }
                // Text-only share intent. startActivity opens whatever share target the platform
                // offers for text/plain.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, subject);
                this.startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false, so the shuffle choice also goes to the superclass handler
                // after the mode has changed.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Commands go to the service through startService with the action the service reports,
            // not through a direct method call.
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        // The superclass is asked only when this switch did not handle the item.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Called when one of the context menu items is selected. Receivers are expected
     * to return true if they successfully handle the context item.
     *
     * @param item The menu item for which this callback was invoked.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // onCreateTrackContextMenu puts the track's list position in the item id and uses the
        // group id to pick the action. So the id is the index and the group selects what to do.
        int position = item.getItemId();
        Intent intent = null;
        boolean handled = false;

        AudioItem audioItem = null;
        // -1 is treated as no selected track, and every case is skipped.
        if (position != -1) {
            // Each case that matches sets handled to true even when its checks let it do nothing.
            // So only unknown groups go to the superclass.
            switch (item.getGroupId()) {
                case 1: {
                    // The write-settings check comes first. If it is missing, the system settings
                    // screen is opened and onActivityResult carries on with pendingType and
                    // pendingIndex. If it is present, saveTrackWithPermission checks storage
                    // access next.
                    if (this.allowRingtone) {
                        if (this.canWriteSettings()) {
                            this.saveTrackWithPermission(1, position); // index is track to set
                        } else {
                            this.requestWriteSettingsPermission(1, position); // index is track to set
                        }
                    }
                    handled = true;
                    break;
                }

                case 2: {
                    if (this.allowNotification) {
                        if (this.canWriteSettings()) {
                            this.saveTrackWithPermission(2, position); // index is track to set
                        } else {
                            this.requestWriteSettingsPermission(2, position); // index is track to set
                        }
                    }
                    handled = true;
                    break;
                }

                case 3: {
                    if (this.allowAlarm) {
                        if (this.canWriteSettings()) {
                            this.saveTrackWithPermission(3, position); // index is track to set
                        } else {
                            this.requestWriteSettingsPermission(3, position); // index is track to set
                        }
                    }
                    handled = true;
                    break;
                }

                case 4: {
                    // Builds the same listening_to text as the options-menu share, but for the
                    // chosen track instead of the current one.
                    if (this.allowShare) {
                        // Create and show the chooser for sharing a track
                        if (this.currentPlaylist != null) {
                            // An index the playlist cannot resolve gives null, which leads to the
                            // error toast below.
                            audioItem = this.currentPlaylist.getItem(position);
                            if (audioItem != null) {
                                String subject = this.describeTrack(audioItem);
                                if (subject.length() == 0) {
                                    subject = this.getString(R.string.listening_to,
                                            ActivityTitles.get(this, this.activityIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, subject);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                }

                case 6: {
                    // Get the track info
                    if (this.currentPlaylist != null) {
                        // The item is stored in pendingTrackItem before the dialog is shown.
                        // onPrepareDialog for TRACK_INFO_GETTING reads it and starts the lookup
                        // while the progress dialog is visible.
                        audioItem = this.currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            this.pendingTrackItem = audioItem;
                            this.showDialog(DialogConstants.TRACK_INFO_GETTING);
                        }
                    }
                    handled = true;
                    break;
                }

                case 11: {
                    // Download and play item
                    if (this.currentPlaylist != null) {
                        audioItem = this.currentPlaylist.getItem(position);
                        // Only items that can be downloaded and are not live streams take part;
                        // live streams have no file to download.
                        if ((audioItem != null) && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            // Each pending intent gets its own request code from IntentId.next(),
                            // so the play intent and the load intent below do not replace each
                            // other.
                            int pendingIntentId = IntentId.next();
                            // Copied to a local variable, and the null check below works on that
                            // copy.
                            Playlist currentPlaylist = this.currentPlaylist;
                            String title = audioItem.title;

                            // The download will start playback of this track when done
                            intent = new Intent("com.example.lagu_nussa_dan_rara.offline.audio.action.PLAY",
                                    null, this, AudioService.class);
                            // The play intent is built now but only fired when the download
                            // finishes, starting playback at this track index in the playlist with
                            // this id.
                            intent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.TRACK_INDEX", position);
                            intent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            // The prefix and the nested load intent let the service find or reload
                            // this activity's playlist by itself when the download ends.
                            intent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1594093708_c08eec4237_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                intent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.TITLE", title);
                            }

                            // Lets the service reload the playlist if needed
                            Intent loadIntent = Audioplayer_1594093708_c08eec4237_PlaylistManager.createLoadIntent(
                                    this, "Audioplayer_1594093708_c08eec4237_playlist.json");
                            // The load intent is wrapped in a PendingIntent, which can be fired
                            // later on this app's behalf.
                            intent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IntentId.next(), loadIntent, 0));

                            // Flags 0. The play intent itself only runs when the cache side fires
                            // it.
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    pendingIntentId, intent, 0);
                            // A null pending intent is reported to the user as a service start
                            // failure, and nothing is downloaded.
                            if (pendingIntent != null) {
                                // With the cache service bound the download is requested directly.
                                // Otherwise a DOWNLOAD intent with AUTOPLAY true carries the same
                                // pending intent to the service.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(audioItem.uri,
                                            false, true, pendingIntent);
                                } else {
                                    intent = new Intent(
                                            "com.example.lagu_nussa_dan_rara.offline.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.AUTOPLAY", true);
                                    intent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    this.startService(intent);
                                }

                                // Report play event
                                Analytics.logEvent("Audio", "Play", "Audioplayer_1594093708_c08eec4237");
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                case 12: {
                    // Queue for download
                    if (this.currentPlaylist != null) {
                        audioItem = this.currentPlaylist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            // Same split as download-and-play: a direct call when bound, otherwise
                            // a DOWNLOAD intent with AUTOPLAY false and no play intent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                intent = new Intent(
                                        "com.example.lagu_nussa_dan_rara.offline.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                case 13: {
                    // Cancel queued download
                    if ((this.currentPlaylist != null) && (this.audioCacheService != null)) {
                        // Cancelling needs the bound cache service, because the status check below
                        // reads its current cache directly.
                        audioItem = this.currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            AudioCacheService cacheService = this.audioCacheService;
                            String fromUri = audioItem.uri;
                            // Only a non-empty uri with a loaded cache can be looked up.
                            if ((cacheService.currentCache != null) && (fromUri != null)
                                    && (fromUri.length() > 0)) {
                                CacheItem.Status status = cacheService.currentCache.getStatus(fromUri);
                                // Only QUEUED or DOWNLOADING items are cancelled; any other status
                                // is left alone.
                                if ((status == CacheItem.Status.QUEUED)
                                        || (status == CacheItem.Status.DOWNLOADING)) {
                                    // The cancel goes to FileDownloader through the cache
                                    // service's application context. It names the uri, the time of
                                    // the request and the cache file the entry belongs to.
                                    Intent cancelIntent = new Intent(
                                            "com.example.lagu_nussa_dan_rara.offline.FileDownloader.action.CANCEL",
                                            null, cacheService.getApplicationContext(),
                                            FileDownloader.class);
                                    cancelIntent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.FROM_URI",
                                            fromUri);
                                    cancelIntent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    cancelIntent.putExtra(
                                            "com.example.lagu_nussa_dan_rara.offline.extra.AUDIO_CACHE_FILENAME",
                                            cacheService.currentFileName);
                                    cacheService.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                // Both groups play the track. playTrack picks the index and starts the service if
                // an item exists there.
                case 14:
                case 15: {
                    // Play this item
                    this.playTrack(position);
                    handled = true;

                    // Report play event
                    Analytics.logEvent("Audio", "Play", "Audioplayer_1594093708_c08eec4237");
                    break;
                }

                case 16: {
                    // Pause
                    if ((this.audioService != null) && (this.currentPlaylist != null)
                            && (this.currentPlaylist.matches(this.audioService.getPlaylist()))
                            && this.currentPlaylist.isCurrentIndex(position)) {
                        // Only acts when the service is playing this playlist and the chosen track
                        // is its current one. The start position and auto-resume are cleared
                        // before pausing, so a later start begins from the beginning.
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        intent = new Intent(this.audioService.getPauseAction(),
                                null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    handled = true;
                    break;
                }

                // Stop uses the same guard and reset as pause and sends the service's stop action
                // instead.
                case 17: {
                    // Stop
                    if ((this.audioService != null) && (this.currentPlaylist != null)
                            && (this.currentPlaylist.matches(this.audioService.getPlaylist()))
                            && this.currentPlaylist.isCurrentIndex(position)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        intent = new Intent(this.audioService.getStopAction(),
                                null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    handled = true;
                    break;
                }

                case 18: {
                    // Reset track progress
                    if ((this.audioService != null) && (this.currentPlaylist != null)) {
                        // Example: if the chosen track is the one playing, the service seeks to 0
                        // and its cached progress is cleared. For any other track only the cached
                        // progress is cleared, which needs the cache service.
                        boolean progressReset = false;
                        if ((this.currentPlaylist.matches(this.audioService.getPlaylist()))
                                && this.currentPlaylist.isCurrentIndex(position)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setCacheProgress(
                                        this.currentPlaylist.getUri(position), 0);
                            }
                            progressReset = true;
                        }
                        else if (this.audioCacheService != null) {
                            this.audioCacheService.setCacheProgress(
                                    this.currentPlaylist.getUri(position), 0);
                            progressReset = true;
                        }
                        // The list is redrawn only when something was actually reset, so the
                        // progress shown in the rows matches.
                        if (progressReset) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                // Deletes the cached copy directly when bound, otherwise through a DELETE intent
                // to the cache service with the same uri.
                case 19: {
                    // Delete file
                    if (this.currentPlaylist != null) {
                        audioItem = this.currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCached(audioItem.uri);
                            }
                            else {
                                intent = new Intent(
                                        "com.example.lagu_nussa_dan_rara.offline.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.FROM_URI",
                                        audioItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                default:
                    break;
            }
        }
        // Unknown groups, and a position of -1, fall through to the superclass handler.
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onTrackClick(final int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored. Only real
        // rows start playback and log the event.
        if (position >= 0) {
            this.playTrack(position);

            // Report play event
            Analytics.logEvent("Audio", "Play", "Audioplayer_1594093708_c08eec4237");
        }
    }

    @Override
    public void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
        // No menu entries are added for an invalid index, so the menu stays empty for rows outside
        // the playlist.
        if ((this.currentPlaylist != null) && this.currentPlaylist.isValidIndex(position)) {
            AudioItem audioItem = this.currentPlaylist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Group 6 opens track info. The groups added here must match the cases in
                // onContextItemSelected, and each item carries the row position as its id.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with a phone radio. Notification, alarm
            // and share depend only on their allow flags.
            if (this.allowRingtone && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.allowNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.allowAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Initiate the request to create the specified Dialog.
     *
     * @param id The dialog ID.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // These are managed dialogs. The platform creates each one once and caches it, and calls
        // onPrepareDialog before every show. That is why the contents are filled there, and
        // removeDialog forces a fresh create.
        Dialog dialog;
        AlertDialog.Builder builder;

        switch (id) {
            case DialogConstants.TRACK_INFO: {
                // Create dialog to show track info, using an external
                // layout XML file
                this.trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                // The inflated view is kept in trackInfoView, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int whichButton) {
                                        // Both OK and cancel clear showingTrackInfo, so saved
                                        // state does not reopen the dialog. The dialog itself
                                        // stays cached for the next show.
                                        Audioplayer_1594093708_c08eec4237.this.showingTrackInfo =
                                                false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audioplayer_1594093708_c08eec4237.this.showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;
            }

            case DialogConstants.TRACK_INFO_GETTING: {
                // An indeterminate spinner shown while metadata is being fetched.
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(
                        this.getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(
                        new DialogInterface.OnCancelListener()  {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling only does extra work while a lookup task exists. It
                                // cancels the task, drops the pending item and removes the dialog,
                                // so the next lookup creates a new one.
                                if (Audioplayer_1594093708_c08eec4237.this.metadataTask
                                        != null) {
                                    Audioplayer_1594093708_c08eec4237.this.metadataTask
                                            .cancel(true);
                                    Audioplayer_1594093708_c08eec4237.this.metadataTask = null;
                                    Audioplayer_1594093708_c08eec4237.this.pendingTrackItem = null;
                                    Audioplayer_1594093708_c08eec4237.this.removeDialog(
                                            DialogConstants.TRACK_INFO_GETTING);
                                }
                            }
                        });

                break;
            }

            default: {
                // Ids other than the two here are left to the superclass.
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Prepare to show a dialog.
     *
     * @param id The dialog ID.
     * @param dialog The Dialog object.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The superclass prepares first; the two cases here then fill or start things for this
        // activity's dialogs.
        super.onPrepareDialog(id, dialog);

        // Set up to display the specified dialog
        TextView textView;
        switch (id) {
            case DialogConstants.TRACK_INFO: {
                // Display collected track information in the views
                // defined in 'audio_track_info.xml'
                if (!this.showingTrackInfo || (this.trackInfoView == null)) {
                    // Nothing is filled when track info is not marked as showing or the view was
                    // never inflated.
                    return;
                }

                // Update title view
                textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                // An empty or null title shows the no-title string instead.
                if (textView != null) {
                    textView.setText((this.trackInfoTitle != null)
                            && (this.trackInfoTitle.length() > 0)
                            ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }

                // Update artist views
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                // Each section has a heading, a separator line and a text. All three are shown
                // together when the value is non-empty and hidden together otherwise, so no orphan
                // heading is left.
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Update album views
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                // Album follows the same show-or-hide-all rule as artist.
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Update year views
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Update shoutcast views
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                // This section holds the multi-line stream status built by fillTrackInfo. It is
                // empty, and so hidden, when no metadata was found.
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Update description views
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                // The description comes straight from the playlist item in fillTrackInfo.
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if ((this.trackInfoDescription != null)
                        && (this.trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted instead of done now, so it runs after the new text
                        // has been laid out. Scrolling before layout would have nothing to scroll.
                        final ScrollView scrollView =
                                (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // trackInfoScrollY is 0 for a fresh lookup, because showTrackInfo
                            // resets it. After recreation it holds the value saved in
                            // onSaveInstanceState.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0,
                                            Audioplayer_1594093708_c08eec4237.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case DialogConstants.TRACK_INFO_GETTING: {
                // Preparing this dialog is what starts the lookup. So the work begins when the
                // dialog is shown, and again when the platform re-shows a restored dialog.
                final AudioItem audioItem = this.pendingTrackItem;
                // No pending item means there is nothing to look up. The removal is posted so it
                // runs after the current show call has returned.
                if (audioItem == null) {
                    // No pending track info result
                    if (this.mainHandler != null) {
                        this.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Audioplayer_1594093708_c08eec4237.this.removeDialog(
                                        DialogConstants.TRACK_INFO_GETTING);
                            }
                        });
                    }
                }
                else {
                    // Live streams take their own path and break out before the file-based lookup
                    // below.
                    if (audioItem.type.isLiveStream()) {
                        // Only query the stream again if its URL changed
                        if (!this.isNewUrl(audioItem.uri)) {
                            // When isNewUrl is false, the empty result is shown at once without
                            // starting a network task.
                            this.showTrackInfo(audioItem,
                                    TrackMetadata.empty());
                            break;
                        }

                        // Get metadata for shoutcast item
                        this.pendingTrackItem = audioItem;
                        // Both outcomes go through showTrackInfo. A failure shows the dialog with
                        // the item's own title and description only.
                        MetadataLoadTask.ICompletionListener listener =
                                new MetadataLoadTask.ICompletionListener()
                                {
                                    @Override
                                    public void onFailed() {
                                        // Show no info
                                        Audioplayer_1594093708_c08eec4237.this.showTrackInfo(
                                                audioItem, TrackMetadata.empty());
                                    }

                                    @Override
                                    public void onSucceeded(TrackMetadata metadata) {
                                        Audioplayer_1594093708_c08eec4237.this.showTrackInfo(
                                                audioItem, metadata);
                                    }
                                };
                        ShoutcastToCachedTrackInfoConverter shoutcastTask =
                                new ShoutcastToCachedTrackInfoConverter(listener);
                        // Kept in metadataTask so the progress dialog's cancel and onDestroy can
                        // stop it.
                        this.metadataTask = shoutcastTask;
                        // Only the stream uri is passed; the listener above delivers the result.
                        shoutcastTask.execute(new String[] {audioItem.uri});
                        break;
                    }

                    this.pendingTrackItem = audioItem;
                    MetadataLoadTask.ICompletionListener listener =
                            new MetadataLoadTask.ICompletionListener()
                            {
                                @Override
                                public void onFailed() {
                                    // Show no info
                                    Audioplayer_1594093708_c08eec4237.this.showTrackInfo(audioItem,
                                            TrackMetadata.empty());
                                }

                                @Override
                                public void onSucceeded(TrackMetadata metadata) {
                                    Audioplayer_1594093708_c08eec4237.this.showTrackInfo(audioItem,
                                            metadata);
                                }
                            };

                    if (audioItem.isAsset()) {
                        // Get the metadata from the bundled asset file
                        ResourceToTrackInfoConverter assetTask =
                                new ResourceToTrackInfoConverter(listener);
                        // The task is recorded before execute, so a cancel during the asset open
                        // below still has something to cancel.
                        this.metadataTask = assetTask;
                        try {
                            // Example: folder "f" and uri "a.mp3" open "f/a.mp3"; with a null or
                            // empty folder the uri is used as it is.
                            String fileName = audioItem.uri;
                            String path = this.currentPlaylist.folder;
                            if ((path != null) && !"".equals(path)) {
                                fileName = path + "/" + fileName;
                            }
                            // openFd gives a descriptor into the app's bundled assets. It throws
                            // an IOException for a missing asset or for one that cannot be opened
                            // as a descriptor.
                            assetTask.execute(
                                    new AssetFileDescriptor[] {this.getAssets().openFd(fileName)});
                        }
                        catch (IOException e) {
                            // On failure the task and pending item are cleared, and the dialog
                            // flow goes on with empty metadata. The user still sees the item's
                            // title and description.
                            e.printStackTrace();
                            this.metadataTask = null;
                            this.pendingTrackItem = null;
                            if (this.mainHandler != null) {
                                this.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audioplayer_1594093708_c08eec4237.this.showTrackInfo(
                                                audioItem, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Download file and try to get metadata info
                        FileDownloadTask downloadTask = new FileDownloadTask(listener);
                        // Neither an asset nor a live stream, so the file is downloaded by uri to
                        // read its metadata.
                        this.metadataTask = downloadTask;
                        downloadTask.execute(new String[] {audioItem.uri});
                    }
                }
                break;
            }

            default: {
                break;
            }
        }
    }

    /**
     * No super call, so whatever the base activity does on a user-leave hint is not run for this
     * activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The key is written only when a lookup is pending. onCreate then reads null and treats
        // track info as not pending.
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        // Written under the same "LastBad7Html" key that onCreate reads.
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is captured only while the track info dialog shows. Otherwise no key
        // is written, and onCreate's default of 0 applies.
        if (this.showingTrackInfo && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        // The track info strings are saved even when the dialog is closed. onPrepareDialog ignores
        // them while showingTrackInfo is false.
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Called with the result of an activity from the ones it has
     * launched.
     *
     * @param requestCode The original request code.
     * @param resultCode The result code set by the launched activity
     * @param intent The intent data returned by the launched activity,
     *               if any (otherwise null).
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent intent) {
        switch (requestCode) {
            // 50 is the request code requestWriteSettingsPermission uses for the system
            // write-settings screen. That screen's result code says nothing about the grant, so
            // canWriteSettings is checked again.
            case 50: {
                // Granted with a pending choice: carries on into the storage check and the
                // ringtone step. Denied: the pending choice is dropped.
                if (this.canWriteSettings()) {
                    if ((this.pendingType != -1) && (this.pendingIndex != -1)) {
                        this.saveTrackWithPermission(this.pendingType, this.pendingIndex);
                    }
                }
                else {
                    this.pendingType = -1;
                    this.pendingIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Callback for the result from requesting permissions.
     *
     * @param requestCode The request code; here the pending ringtone type.
     * @param permissions The requested permissions.
     * @param grantResults The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            // The request code is the menu group passed as the type, 1, 2 or 3, and each becomes
            // its RingtoneManager type here. An empty grant array means the request was cancelled,
            // and nothing is set.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setRingtone(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setRingtone(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setRingtone(this.pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            // Other request codes belong to the superclass.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared after every result, including ones passed to the superclass, so a stale choice
        // never reaches a later grant.
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // -1 means the swatch gave no toolbar colour; the panel background is then left as it is.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            // Looks the panel up by R.id.music_controls. It is found only if the inflated controls
            // layout gives its root that id.
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        // The text colour, possibly -1, goes straight to applyThemeColors, where -1 falls back to
        // the toolbar theme.
        this.applyThemeColors(textColor);
    }

    @Override
    public void onClick(View view) {
        // Views are matched by id, so a null view has nothing to match and returns at once.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // The activity's playlist is handed to the service before PLAY. The service then
                // plays this list even if it held another one. Nothing happens until the service
                // has connected.
                this.audioService.setPlaylist(this.currentPlaylist);
                this.audioService.startPosition = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                        this.audioService.getClass());
                // Starts at the playlist's current index, or at 0 when there is no playlist.
                intent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.TRACK_INDEX",
                        (this.currentPlaylist != null) ? this.currentPlaylist.getCurrentIndex() : 0);
                intent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.PLAYER_TYPE", 0);
                this.startService(intent);

                // Report play event
                Analytics.logEvent("Audio", "Play", "Audioplayer_1594093708_c08eec4237");
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this,
                        this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this,
                        this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // If the service is on this playlist, the service moves to the previous track.
            // Otherwise only the local playlist's selection moves back and the list is redrawn to
            // show it. Without a playlist a toast is shown.
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this,
                        this.audioService.getClass()));
                return;
            }
            if (this.currentPlaylist != null) {
                this.currentPlaylist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            // Same three-way rule as previous. The local move passes MANUAL as its advance type.
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this,
                        this.audioService.getClass()));
                return;
            }
            if (this.currentPlaylist != null) {
                this.currentPlaylist.next(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // SEQUENTIAL switches to SHUFFLE; any other mode switches to SEQUENTIAL. Each switch
            // toasts the new state.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    this.getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF,
                            this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the "listening to" text for sharing a track.
     */
    private String describeTrack(AudioItem audioItem) {
        // Always returns the listening_to string; with nothing to describe it is formatted with an
        // empty text.
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            // A title leads to a title-based text; without one the uri is used instead when it is
            // non-empty.
            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Details in parentheses are added only when artist, album or year is present.
                if (hasArtist || hasAlbum || hasYear) {
                    // Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)". Album
                    // "B" alone gives "T (B)", and year alone gives "T (Y)".
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Web items get their uri appended after a space, for example "T (A) http-uri".
                // Other items use only the title text.
                text = audioItem.isWebUrl()
                        ? ((title.length() > 0) ? title + " " : title) + audioItem.uri
                        : title;
            } else {
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    text = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Sets the track as ringtone, notification or alarm sound once the
     * storage permission is granted, requesting it if needed.
     */
    private void saveTrackWithPermission(int type, int index) {
        // The pending choice is stored first, so the asynchronous answers in
        // onRequestPermissionsResult and the dialog listeners know which track and type to act on.
        this.pendingType = type;
        this.pendingIndex = index;
        // Storage write access is checked at runtime; without it, nothing is set until a
        // permission result arrives.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // If the platform says a rationale should be shown, an explanation dialog comes first.
            // Its OK asks for the permission with pendingType as the request code, and its other
            // exits drop the pending choice.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(
                                            Audioplayer_1594093708_c08eec4237.this,
                                            new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            Audioplayer_1594093708_c08eec4237.this.pendingType);
                                } else {
                                    Audioplayer_1594093708_c08eec4237.this.pendingType = -1;
                                    Audioplayer_1594093708_c08eec4237.this.pendingIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audioplayer_1594093708_c08eec4237.this.pendingType = -1;
                                Audioplayer_1594093708_c08eec4237.this.pendingIndex = -1;
                            }
                        });
                return;
            }
            // Without a rationale the request goes straight out. onRequestPermissionsResult gets
            // the type back as its request code.
            ActivityCompat.requestPermissions(this,
                    new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Menu groups 1, 2 and 3 become RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and
        // TYPE_ALARM; onRequestPermissionsResult uses the same mapping. getRingtoneTypeName throws
        // for any other type, so a group number must never be passed to setRingtone unmapped.
        switch (type) {
            case 1:
                this.setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after a direct grant as well, so no pending state is left after the ringtone
        // service has been started.
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    /**
     * Asks the user to allow modifying system settings.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        // Stored first because the result comes back asynchronously through onActivityResult with
        // request code 50.
        this.pendingType = type;
        this.pendingIndex = index;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Opens the system screen where the user can let this package modify
                            // system settings. The package: uri selects this app's entry.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:" + Audioplayer_1594093708_c08eec4237.this.getPackageName()));
                            // Request code 50 is the one onActivityResult handles.
                            Audioplayer_1594093708_c08eec4237.this.startActivityForResult(intent, 50);
                        } else {
                            Audioplayer_1594093708_c08eec4237.this.pendingType = -1;
                            Audioplayer_1594093708_c08eec4237.this.pendingIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audioplayer_1594093708_c08eec4237.this.pendingType = -1;
                        Audioplayer_1594093708_c08eec4237.this.pendingIndex = -1;
                    }
                });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons, so callers tell OK from cancel by checking which
        // against BUTTON_POSITIVE. The cancel listener covers dismissal by back or an outside tap.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Clears the pending lookup and shows the track info dialog on the main thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        // The fields are cleared at once on whatever thread calls this. The dialog work is posted
        // to the main thread because the lookup callbacks may come from a background task.
        this.metadataTask = null;
        this.pendingTrackItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The order matters: the progress dialog is removed, the fields are filled,
                    // the scroll is reset to the top, and showingTrackInfo is set before
                    // showDialog, so onPrepareDialog fills the views instead of returning early.
                    Audioplayer_1594093708_c08eec4237.this.removeDialog(
                            DialogConstants.TRACK_INFO_GETTING);
                    Audioplayer_1594093708_c08eec4237.this.fillTrackInfo(audioItem, metadata);
                    Audioplayer_1594093708_c08eec4237.this.trackInfoScrollY = 0;
                    Audioplayer_1594093708_c08eec4237.this.showingTrackInfo = true;
                    Audioplayer_1594093708_c08eec4237.this.showDialog(DialogConstants.TRACK_INFO);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
        String status;
        // Metadata counts as found only when it is not the shared empty instance; the comparison
        // is by reference, not by content.
        if ((metadata != null) && (metadata != TrackMetadata.empty())) {
            // Uses the platform line separator, so the blank line between item title and song
            // title shows correctly in the TextView.
            String lineSeparator = System.getProperty("line.separator");
            // Example: item "Radio" and song title "Tune" give "Radio", a blank line, then "Tune".
            // An empty song title leaves just "Radio".
            this.trackInfoTitle = (metadata.getSongTitle().length() > 0)
                    ? audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : audioItem.title;
            // Five lines: online or offline, current and unique listeners, peak, maximum, and
            // bitrate. Each value is formatted into its own string resource.
            status = this.getString((metadata.online != 0)
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + lineSeparator
                    + this.getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
                    + this.getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners) + lineSeparator
                    + this.getString(R.string.metadata_max_listeners,
                            metadata.maxListeners) + lineSeparator
                    + this.getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            this.trackInfoTitle = audioItem.title;
            status = "";
        }
        this.trackInfoShoutcast = status;
        // Artist, album and year are always cleared here, so onPrepareDialog hides those sections
        // for every lookup made through this method.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }
        int color;
        // SEQUENTIAL gets the plain shuffle icon in the secondary colour and SHUFFLE the primary
        // colour. Any other value falls back to the sequential look.
        switch (shuffleMode) {
            case SEQUENTIAL:
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = this.secondaryColor;
                break;
            case SHUFFLE:
                color = this.primaryColor;
                break;
            default:
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.currentPlaylist != null) {
            // The local playlist gets the mode first, and a fresh shuffle order when shuffle is
            // switched on.
            this.currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.currentPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service's playlist, which may be a different object, gets the same mode, so the two
        // stay in step.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse this activity's shuffle order when it fits the service's playlist
                boolean orderCopied = false;
                Playlist playlist = this.currentPlaylist;
                // The order is copied when the service's list is empty or has exactly as many
                // items as the order. Example: a local order of 5 indices and 5 service items are
                // copied; 6 service items make the service reshuffle by itself.
                if ((playlist != null) && (playlist.shuffleOrder != null)
                        && ((servicePlaylist.items == null) || (servicePlaylist.items.size() == 0)
                        || (playlist.shuffleOrder.size() == servicePlaylist.items.size()))) {
                    // A new list is made, so later changes to one order do not change the other.
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    orderCopied = true;
                }
                if (!orderCopied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        // Saved under PLAYLIST_MODE as the enum name, which getSavedShuffleMode turns back with
        // valueOf. commit writes synchronously before returning.
        SharedPreferences preferences = this.getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu calls pass null and so change the mode silently; the panel button passes a message.
        if ((message != null) && (message.length() > 0)) {
            this.showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view == null) {
            return;
        }
        int color;
        // OFF shows the plain repeat icon in the secondary colour, ONE_TRACK the repeat-one icon
        // and ALL_TRACKS the plain icon, both in the primary colour. Anything else falls back to
        // the OFF look.
        switch (repeatMode) {
            case OFF:
                view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = this.secondaryColor;
                break;
            case ONE_TRACK:
                view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = this.primaryColor;
                break;
            case ALL_TRACKS:
                view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = this.primaryColor;
                break;
            default:
                view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            // The service is updated first, then the local playlist. The service keeps its own
            // mode, which getRepeatMode falls back to when no playlist exists.
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.currentPlaylist != null) {
            this.currentPlaylist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = this.getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Saved as the enum name under REPEAT_MODE for getSavedRepeatMode to read back.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            this.showToast(message);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing and while the service is on this playlist. Example: the
        // service playing another playlist leaves the play button visible here.
        boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            // Exactly one of the two buttons is visible at a time.
            this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Called from CacheSyncTask's worker thread. It is false without the cache service or with an
     * empty name; otherwise it asks the service for the cached path and checks that the file
     * exists.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return (this.audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(this.audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * A null url counts as not new, and so does one equal to lastBadHtml. Both make live-stream
     * info show empty at once instead of starting a lookup.
     */
    private boolean isNewUrl(String url) {
        return (url != null) && !url.equals(this.lastBadHtml);
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track selected in it.
     */
    private void syncServicePlaylist(Playlist playlist) {
        // Without a service or a playlist nothing is handed over.
        if ((this.audioService == null) || (playlist == null)) {
            return;
        }
        // Any reconciling happens only when the service already holds a playlist. Otherwise the
        // new playlist is handed over as it is at the end.
        Playlist servicePlaylist = this.audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.ensureInitialized();
            Playlist current = this.currentPlaylist;
            boolean same = true;
            // same stays true when the activity's playlist is the service's own instance, or when
            // every listed field is equal. A null current playlist always counts as different.
            if (current != servicePlaylist) {
                if (current != null) {
                    if (!ObjectUtils.equal(servicePlaylist.title, current.title)
                            || !ObjectUtils.equal(servicePlaylist.id, current.id)
                            || !ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName)
                            || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                            || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                            || !ObjectUtils.equal(servicePlaylist.creationType, current.creationType)
                            || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                            || !ObjectUtils.equal(servicePlaylist.expandState, current.expandState)
                            || !ObjectUtils.equal(servicePlaylist.items, current.items)
                            || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                        same = false;
                    }
                } else {
                    same = false;
                }
            }
            if (!same) {
                // A different playlist is reconciled only when the service's playlist matches the
                // new one; otherwise the method returns and the service keeps its own playlist.
                if (!servicePlaylist.matches(playlist)) {
                    return;
                }
                // The service playlist's index is kept when its item there is the item the service
                // is playing. Otherwise the playing item is searched for in the new playlist.
                int index = servicePlaylist.getCurrentIndex();
                // First by full item equality, then by uri ignoring case. Example: a playing item
                // whose uri equals item 4's uri, but whose other fields differ, still selects
                // index 4.
                if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index),
                        this.audioService.getCurrentItem())) {
                    // Find the service's current track in the new playlist
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    index = -1;
                    if (currentItem != null) {
                        if (playlist.items != null) {
                            for (int j = 0, size = playlist.items.size(); j < size; j++) {
                                if (currentItem.equals(playlist.items.get(j))) {
                                    index = j;
                                    break;
                                }
                            }
                        }
                        if (index == -1) {
                            String uri = currentItem.uri;
                            if ((playlist.items != null) && (uri != null)) {
                                for (int j = 0, size = playlist.items.size(); j < size; j++) {
                                    if (uri.equalsIgnoreCase(playlist.items.get(j).uri)) {
                                        index = j;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // The index is applied only when valid, so -1 leaves the new playlist's own
                // selection untouched.
                if (playlist.isValidIndex(index)) {
                    playlist.setCurrentIndex(index);
                }
            }
            // Copied whenever the service has a playlist, so the new playlist reflects the
            // service's current player state.
            playlist.playerState = this.audioService.getState();
        }
        // The playlist goes to the service last, with its start position reset, after its index
        // has been adjusted.
        this.audioService.setPlaylist(playlist);
        this.audioService.startPosition = 0;
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // One Toast is reused, so rapid mode changes replace its text instead of queueing
            // several toasts.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Colours the player controls; -1 uses the toolbar theme's text colour.
     */
    private void applyThemeColors(int color) {
        // With -1 the primary colour comes from the toolbar theme. If that theme attribute is
        // missing, primaryColor keeps its previous value, starting from the field default.
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.createThemedContext(this, themeId));
            }
        } else {
            this.primaryColor = color;
        }
        // The secondary colour defaults to the primary one and is refined from the same theme when
        // available.
        this.secondaryColor = this.primaryColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.createThemedContext(this, themeId), this.primaryColor);
        }
        // Play, pause, previous, next and the time and title texts use the primary colour.
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // The mode buttons start in the secondary colour. updateShuffleIndicator and
        // updateRepeatIndicator later switch them to primary for an active mode.
        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Hands the track to the ringtone service.
     *
     * @param index The track index.
     * @param ringtoneType RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private void setRingtone(int index, int ringtoneType) {
        // The checks run in order: storage mounted, playlist present, valid index, not a live
        // stream, and a phone radio for the ringtone type. Each failure toasts and stops.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                    this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.currentPlaylist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem;
        // An invalid index gives null without calling getItem, and null is reported as an
        // unavailable selection.
        if (this.currentPlaylist.isValidIndex(index)) {
            audioItem = this.currentPlaylist.getItem(index);
        } else {
            audioItem = null;
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
                    this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Notification and alarm sounds are allowed without a phone radio; only the ringtone type
        // is refused.
        if (!this.hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The item, the playlist folder and the RingtoneManager type are all the service needs.
        // Its broadcasts go to SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.example.lagu_nussa_dan_rara.offline.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.example.lagu_nussa_dan_rara.offline.SetRingtoneService.AUDIO_FOLDER",
                this.currentPlaylist.folder);
        intent.putExtra("com.example.lagu_nussa_dan_rara.offline.SetRingtoneService.RINGTONE_TYPE",
                ringtoneType);
        this.startService(intent);
    }

    /**
     * The view is looked up once and cached.
     */
    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Selects the track and asks the audio service to play it.
     */
    private void playTrack(int index) {
        // The selection moves even when playback cannot start, so the list still shows the chosen
        // row.
        if (this.currentPlaylist != null) {
            this.currentPlaylist.setCurrentIndex(index);
        }
        TrackAdapter adapter = (TrackAdapter) this.recyclerView.getAdapter();
        // Playback starts only if the adapter has an item at this index and the service is
        // connected.
        if (((adapter != null) ? (AudioItem) adapter.getItem(index) : null) != null
                && (this.audioService != null)) {
            // The playlist goes to the service with the start position and auto-resume cleared, so
            // the track starts from the beginning.
            this.audioService.setPlaylist(this.currentPlaylist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                    this.audioService.getClass());
            intent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi take the new now-playing text
            // from the service.
            this.trackTitleView = null;
            // If the connection is gone, the same intent is bound again and the UI update waits
            // for onServiceConnected.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlaybackUi();
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Turns the RingtoneManager type into its display name for the error toasts.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return this.getString(resId);
    }

    private void setTrackTitle(String text) {
        // statusText is stored even when the view is missing, so the text survives into the saved
        // state and back through onCreate.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Shows the current playlist and starts any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as context, click listener and
        // menu listener. Later calls only swap the playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new TrackAdapter(this, this, this, this.currentPlaylist));
        } else {
            TrackAdapter adapter = (TrackAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.currentPlaylist);
            }
        }
        // Scrolls back to the position saveScrollPosition stored, or to the top when none was
        // stored.
        this.restoreScrollPosition();
        // Auto-play needs both a playlist and a connected service; otherwise onServiceConnected
        // deals with it later.
        if ((this.currentPlaylist != null) && (this.audioService != null)) {
            // The requested track starts when the service is stopped, or paused on another
            // playlist. Example: AutoPlayTrack 2 while the service is paused on this same playlist
            // starts nothing, and the request is still cleared.
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.currentPlaylist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without an auto-start request the method ends here, after the list and scroll
                // position are done.
                if (!this.pendingAutoStart) {
                    return;
                }
                boolean samePlaylist = this.currentPlaylist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            this.pendingAutoStart = false;
        }
    }

    /**
     * The file name is fixed and does not depend on this class name; it holds the shuffle and
     * repeat modes.
     */
    private SharedPreferences getModePreferences() {
        return this.getSharedPreferences("com.example.lagu_nussa_dan_rara.offline.AudioActivity",
                MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved value wins over the playlist's and the service's own modes.
        Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
        // getSavedRepeatMode gives a value, OFF by default, whenever preferences exist. So these
        // fallbacks run only if no preferences object is returned.
        if (repeatMode == null) {
            if (this.currentPlaylist != null) {
                repeatMode = this.currentPlaylist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.getSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.currentPlaylist != null) {
                shuffleMode = this.currentPlaylist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = this.getModePreferences();
        // The stored string must be a RepeatMode constant name, as setRepeatMode writes it,
        // because valueOf throws on any other name.
        return (preferences != null)
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Same rule as the repeat mode: the stored string must be a ShuffleMode name, with SEQUENTIAL
     * as default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = this.getModePreferences();
        return (preferences != null)
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private void restoreScrollPosition() {
        // getPreferences uses a file private to this activity class, separate from the mode
        // preferences.
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            // -1, meaning no fully visible row or an empty list, is stored as 0.
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    // The player state and current track are stored next to the scroll position,
                    // but only when a playlist exists.
                    if (this.currentPlaylist != null) {
                        editor.putString("playerState", this.currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the value is on disk before the pause
                    // finishes.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Puts the bar back to 0 and the time text to "0:00" after a stop.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * True whenever the service's playlist matches this activity's, whether or not anything is
     * playing. The receivers and controls use it to ignore other playlists.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (this.audioService != null) && (this.currentPlaylist != null)
                && this.currentPlaylist.matches(this.audioService.getPlaylist());
    }

    /**
     * WRITE_SETTINGS needs a runtime grant only from API level 23 (M); earlier devices are treated
     * as granted.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager counts as a phone. Only PHONE_TYPE_NONE means no radio.
        return (telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startBlink() {
        if (this.blinkTimer != null) {
            RepeatingTimer timer = this.blinkTimer;
            // The running flag stops a second start from posting another tick chain. The first
            // tick comes after one interval.
            if (!timer.running) {
                timer.handler.postDelayed(timer.tick, timer.interval);
                timer.running = true;
            }
        }
    }

    /**
     * Read-only storage does not count here, while CacheSyncTask accepts it. Setting a ringtone
     * needs writable storage.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation() {
        boolean startLater;
        if (this.refreshMenuItem != null) {
            // A ProgressBar put in as the item's action view shows a spinner in place of the
            // refresh icon.
            MenuItemCompat.setActionView(this.refreshMenuItem, new ProgressBar(this));
            startLater = false;
        } else {
            // The menu item is not there yet; start once the menu is created
            startLater = true;
        }
        // Without the menu item the request is only remembered, and onCreateOptionsMenu starts the
        // spinner once the item exists.
        this.startProgressWhenReady = startLater;
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Updates the seek bar, times, title and buttons from the audio service.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call because onStop clears the field. Without a seek bar there is
        // nothing to update.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        // The live state is shown only while the service is on this playlist; otherwise the panel
        // is reset below.
        if ((this.audioService != null) && this.isPlayingCurrentPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is taken from the service only when none is set or when it shows the
                // no-track string, so a custom status text is not overwritten.
                if ((this.trackTitleView == null) || (this.statusText == null)
                        || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                // -1 means no position, and the bar and time show 0.
                int position = this.audioService.getCurrentPosition();
                String currentTime;
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    currentTime = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                this.setCurrentTime(currentTime);
                int duration = this.audioService.getDuration();
                this.setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                if (this.audioService.isPlaying()) {
                    // Starts the one-second progress chain, which progressUpdater keeps going for
                    // as long as the service plays.
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // The listener is replaced on each call. Only user drags seek, and only while the
            // service is on this playlist; the time text follows the drag in any case.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && (Audioplayer_1594093708_c08eec4237.this.audioService != null)) {
                        if (Audioplayer_1594093708_c08eec4237.this.isPlayingCurrentPlaylist()) {
                            Audioplayer_1594093708_c08eec4237.this.audioService.seekTo(progress);
                        }
                        Audioplayer_1594093708_c08eec4237.this.setCurrentTime(
                                TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
            return;
        }
        // Idle state: bar disabled at 0, play button shown, both times at "0:00", the no-track
        // title, no blink, and the list redrawn.
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        this.updatePlayPauseButtons(false);
        this.setCurrentTime("0:00");
        this.setTotalTime("0:00");
        this.setTrackTitle(this.getString(R.string.no_track));
        this.stopBlink();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Both getters read the saved preferences first, so the icons show the persisted modes.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Only acts when the time view is cached. It stops the timer and leaves the time visible, so a
     * blink cannot leave it hidden.
     */
    private void stopBlink() {
        if ((this.blinkTimer != null) && (this.currentTimeView != null)) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Event receiver for intents sent by {@link SetRingtoneService}
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Process broadcast Intent sent by {@link SetRingtoneService}; nothing is handled here.
         *
         * @param context Context where the receiver is installed
         * @param intent The received intent
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }


    /**
     * Event receiver for intents sent by the playlist manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Process broadcast Intent sent by the playlist manager. This activity controls
         * the toolbar refresh icon and the saved state of the playlist.
         *
         * @param context Context where the receiver is installed
         * @param intent The received intent
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Runs on the main thread, since local broadcasts are delivered there.
            String action = intent.getAction();
            boolean isError = false;

            if ("com.example.lagu_nussa_dan_rara.offline.Audioplayer_1594093708_c08eec4237.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Successfully loaded the playlist from internal storage

                // If the audio service is playing this playlist,
                // a refreshed version needs to be sent
                boolean resendPlaylist = false;
                // Whether to resend is decided before currentPlaylist is replaced: it is true when
                // the service has no playlist or holds one matching the old local playlist.
                if (Audioplayer_1594093708_c08eec4237.this.audioService != null) {
                    if ((Audioplayer_1594093708_c08eec4237.this.audioService
                            .getPlaylist() == null)
                            || Audioplayer_1594093708_c08eec4237.this.audioService
                            .getPlaylist()
                            .matches(Audioplayer_1594093708_c08eec4237.this
                                    .currentPlaylist)) {
                        resendPlaylist = true;
                    }
                }
                // The modes are read before the swap, so the user's saved modes replace whatever
                // the loaded playlist carried.
                Playlist.RepeatMode savedRepeatMode =
                        Audioplayer_1594093708_c08eec4237.this.getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode =
                        Audioplayer_1594093708_c08eec4237.this.getShuffleMode();

                // Restore saved values
                final Playlist restoredPlaylist =
                        Audioplayer_1594093708_c08eec4237_PlaylistManager.getCurrentPlaylist();
                // A null result leaves everything as it was.
                if (restoredPlaylist != null) {
                    Audioplayer_1594093708_c08eec4237.this.currentPlaylist = restoredPlaylist;
                    Audioplayer_1594093708_c08eec4237.this.currentPlaylist.repeatMode =
                            savedRepeatMode;
                    Audioplayer_1594093708_c08eec4237.this.currentPlaylist.shuffleMode =
                            savedShuffleMode;
                    // Reconciles the service's selection with the loaded playlist before the list
                    // is drawn and the playlist is saved again.
                    Audioplayer_1594093708_c08eec4237.this.syncServicePlaylist(
                            Audioplayer_1594093708_c08eec4237.this.currentPlaylist);

                    // Update the track listing
                    Audioplayer_1594093708_c08eec4237.this.refreshPlaylistView();

                    // Update the shuffle and repeat icons to indicate the current mode
                    Audioplayer_1594093708_c08eec4237.this.updateModeIndicators();

                    // Enqueue a playlist save
                    Audioplayer_1594093708_c08eec4237.this
                            .startPlaylistSave();

                    // Send the playlist to the service if necessary
                    if (resendPlaylist) {
                        // Resending gives the service the loaded instance, so both sides share one
                        // playlist object.
                        Audioplayer_1594093708_c08eec4237.this.audioService
                                .setPlaylist(Audioplayer_1594093708_c08eec4237
                                        .this.currentPlaylist);
                        Audioplayer_1594093708_c08eec4237.this.audioService.startPosition =
                                0;
                    }
                    // The panel is refreshed after the service has the new playlist; a paused
                    // service then gets the blink.
                    Audioplayer_1594093708_c08eec4237.this.refreshPlaybackUi();

                    // Begin the blink if the player is paused
                    if ((Audioplayer_1594093708_c08eec4237.this.audioService != null)
                            && Audioplayer_1594093708_c08eec4237.this
                            .isPlayingCurrentPlaylist()
                            && (Audioplayer_1594093708_c08eec4237.this.audioService
                            .getState() == AudioService.State.Paused)) {
                        Audioplayer_1594093708_c08eec4237.this.startBlink();
                    }
                }
                return;
            } else if ("com.example.lagu_nussa_dan_rara.offline.Audioplayer_1594093708_c08eec4237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist in internal storage; expand it from the resources
                Audioplayer_1594093708_c08eec4237.this.startPlaylistExpand();
                return;
            } else if ("com.example.lagu_nussa_dan_rara.offline.Audioplayer_1594093708_c08eec4237.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as a load, except that no save is queued, because the expand request
                // already asked the manager to save.
                boolean resendPlaylist = false;
                if (Audioplayer_1594093708_c08eec4237.this.audioService != null) {
                    if ((Audioplayer_1594093708_c08eec4237.this.audioService
                            .getPlaylist() == null)
                            || Audioplayer_1594093708_c08eec4237.this
                            .audioService
                            .getPlaylist()
                            .matches(Audioplayer_1594093708_c08eec4237.this
                                    .currentPlaylist)) {
                        resendPlaylist = true;
                    }
                }
                // The modes are again read before the swap, so the expanded playlist takes the
                // saved modes.
                Playlist.RepeatMode repeatMode =
                        Audioplayer_1594093708_c08eec4237.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode =
                        Audioplayer_1594093708_c08eec4237.this.getShuffleMode();
                Playlist restoredPlaylist =
                        Audioplayer_1594093708_c08eec4237_PlaylistManager.getCurrentPlaylist();
                // A null expanded playlist is skipped, but the spinner below is still stopped.
                if (restoredPlaylist != null) {
                    Audioplayer_1594093708_c08eec4237.this.currentPlaylist =
                            restoredPlaylist;
                    Audioplayer_1594093708_c08eec4237.this.currentPlaylist.repeatMode =
                            repeatMode;
                    Audioplayer_1594093708_c08eec4237.this.currentPlaylist.shuffleMode =
                            shuffleMode;
                    Audioplayer_1594093708_c08eec4237.this.syncServicePlaylist(
                            Audioplayer_1594093708_c08eec4237.this.currentPlaylist);

                    // Update the track listing
                    Audioplayer_1594093708_c08eec4237.this.refreshPlaylistView();

                    // Update the shuffle and repeat icons to indicate the current mode
                    Audioplayer_1594093708_c08eec4237.this.updateModeIndicators();

                    // Send the playlist to the service if necessary
                    if (resendPlaylist) {
                        Audioplayer_1594093708_c08eec4237.this.audioService.setPlaylist(
                                Audioplayer_1594093708_c08eec4237.this.currentPlaylist);
                        Audioplayer_1594093708_c08eec4237.this.audioService.startPosition = 0;
                    }
                }

                // Refresh of track list has finished
                Audioplayer_1594093708_c08eec4237.this.stopRefreshAnimation();
                // The expand is finished, and the method returns before the error handling.
                return;
            }
            else if ("com.example.lagu_nussa_dan_rara.offline.Audioplayer_1594093708_c08eec4237.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Successfully saved playlist to storage
            }
            else if ("com.example.lagu_nussa_dan_rara.offline.Audioplayer_1594093708_c08eec4237.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only ERROR sets the flag; PLAYLIST_SAVED does nothing.
                isError = true;
            }

            if (isError) {
                String statusText = intent.getStringExtra(
                        "com.example.lagu_nussa_dan_rara.offline.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The status text must be a PlaylistStatus constant name, because valueOf
                    // throws otherwise. Only ERROR_EXPANDING stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Refresh of track list has finished
                            Audioplayer_1594093708_c08eec4237.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Event receiver for intents sent by {@link AudioService}
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Process broadcast Intent sent by {@link AudioService}
         *
         * @param context Context where the receiver is installed
         * @param intent The received broadcast Intent
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Ignore broadcasts coming from other playlists
            String action = intent.getAction();
            // Every action is dropped unless the service is on this playlist, so broadcasts about
            // another playlist never change this panel.
            if (!Audioplayer_1594093708_c08eec4237.this.isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.example.lagu_nussa_dan_rara.offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra(
                        "com.example.lagu_nussa_dan_rara.offline.extra.STATE");
                // The STATE extra must name an AudioService.State constant.
                switch (AudioService.State.valueOf(stateName)) {
                    // Playing refreshes the panel, which also restarts the progress chain, shows
                    // pause and stops the blink.
                    case Playing:
                        Audioplayer_1594093708_c08eec4237.this.refreshPlaybackUi();
                        Audioplayer_1594093708_c08eec4237.this
                                .updatePlayPauseButtons(true);
                        Audioplayer_1594093708_c08eec4237.this.stopBlink();
                        break;

                    // Paused shows play and starts blinking the time.
                    case Paused:
                        Audioplayer_1594093708_c08eec4237.this
                                .updatePlayPauseButtons(false);
                        Audioplayer_1594093708_c08eec4237.this.startBlink();
                        break;

                    case Stopped:
                        // Reset the track progress bar
                        Audioplayer_1594093708_c08eec4237.this.resetProgress();

                        // Change the toggle button image from pause to play
                        Audioplayer_1594093708_c08eec4237.this.updatePlayPauseButtons(false);
                        Audioplayer_1594093708_c08eec4237.this.stopBlink();
                        // A stop clears the title to empty unless it already shows the no-track
                        // string, which is left as it is.
                        if ((Audioplayer_1594093708_c08eec4237.this.statusText != null)
                                && !Audioplayer_1594093708_c08eec4237.this.statusText.equals(
                                Audioplayer_1594093708_c08eec4237.this.getString(R.string.no_track))) {
                            Audioplayer_1594093708_c08eec4237.this.setTrackTitle("");
                        }
                        break;

                    // Preparing shows the new track's text and the pause button and resets
                    // progress, before the service reports Playing.
                    case Preparing:
                        if (Audioplayer_1594093708_c08eec4237.this.audioService
                                != null) {
                            Audioplayer_1594093708_c08eec4237
                                    .this
                                    .setTrackTitle(Audioplayer_1594093708_c08eec4237.this
                                            .audioService.getNowPlayingText());
                        }

                        // Change the toggle button image from play to pause
                        Audioplayer_1594093708_c08eec4237.this.updatePlayPauseButtons(true);
                        Audioplayer_1594093708_c08eec4237.this.stopBlink();
                        if (Audioplayer_1594093708_c08eec4237.this.seekBar != null) {
                            Audioplayer_1594093708_c08eec4237.this.seekBar.setProgress(0);
                        }
                        Audioplayer_1594093708_c08eec4237.this.setCurrentTime("0:00");
                        break;

                    default:
                        break;
                }
                // After any state change the rows are redrawn, so the list shows the new play
                // state.
                RecyclerView.Adapter adapter =
                        Audioplayer_1594093708_c08eec4237.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.lagu_nussa_dan_rara.offline.broadcast.POSITION_CHANGED".equals(action)) {
                // Update track progress bar
                if (Audioplayer_1594093708_c08eec4237.this.seekBar != null) {
                    // Moves the bar and time to the reported position, with 0 when the extra is
                    // missing.
                    int seekPosition = intent.getIntExtra(
                            "com.example.lagu_nussa_dan_rara.offline.extra.SEEK_POSITION", 0);
                    Audioplayer_1594093708_c08eec4237.this.seekBar.setProgress(seekPosition);
                    Audioplayer_1594093708_c08eec4237
                            .this
                            .setCurrentTime(
                                    TimeFormatter.format(seekPosition));
                }
            } else if ("com.example.lagu_nussa_dan_rara.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update track title in player UI
                String nowPlaying = intent.getStringExtra(
                        "com.example.lagu_nussa_dan_rara.offline.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track string.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = Audioplayer_1594093708_c08eec4237.this.getString(R.string.no_track);
                } else {
                    // While stopped, a non-empty text is blanked unless the title already shows
                    // the no-track string.
                    if ((Audioplayer_1594093708_c08eec4237.this.audioService != null)
                            && (Audioplayer_1594093708_c08eec4237.this.audioService
                            .getState() == AudioService.State.Stopped)
                            && (Audioplayer_1594093708_c08eec4237.this.statusText != null)
                            && !Audioplayer_1594093708_c08eec4237.this.statusText
                            .equals(Audioplayer_1594093708_c08eec4237.this
                                    .getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                Audioplayer_1594093708_c08eec4237.this.setTrackTitle(nowPlaying);
            } else if ("com.example.lagu_nussa_dan_rara.offline.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.example.lagu_nussa_dan_rara.offline.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title.
                String errorText = intent
                        .getStringExtra("com.example.lagu_nussa_dan_rara.offline.extra.ERROR_MESSAGE");
                if (null != errorText)
                    Audioplayer_1594093708_c08eec4237.this.setTrackTitle(errorText);
            }
        }
    }

    /**
     * Event receiver for intents sent by {@link AudioCacheService}
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Process broadcast Intent sent by {@link AudioCacheService}; nothing is handled here.
         * @param context Context where the receiver is installed
         * @param intent The received broadcast Intent
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    // Request/response dialog IDs
    private static class DialogConstants {
        // Dialogs
        public static final int TRACK_INFO = 2;
        /**
         * Ids not listed here fall through to the superclass in onCreateDialog.
         */
        public static final int TRACK_INFO_GETTING = 3;
    }

    /**
     * Brings the cache status of the playlist's tracks in line with the
     * storage, the network and the audio service.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Object> {
        /**
         * Set by cacheServiceConnection before execute. doInBackground reads the owner's fields
         * from the worker thread.
         */
        Audioplayer_1594093708_c08eec4237 owner;

        @Override
        protected Object doInBackground(Void ... params) {
            // Read once for the null check. The loops below read owner.currentPlaylist again.
            Playlist playlist = owner.currentPlaylist;
            boolean statusChanged = false;

            // Does nothing without a playlist or the cache service, and then returns false.
            if ((playlist != null) && (owner.audioCacheService != null)) {
                // Check storage status
                String storageState = Environment.getExternalStorageState();
                // Read-only storage still counts, because this only checks whether cached files
                // exist.
                boolean storageReady = Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);

                // Check network status
                boolean networkReady = NetworkUtil.isConnected();

                // With the audio service, play state is synced too; without it only the cache
                // files are checked.
                if (owner.audioService != null) {
                    // Outside the service's playlist the current item is the empty item, so no row
                    // matches it.
                    boolean isCurrentPlaylist = owner.currentPlaylist.matches(
                            owner.audioService.getPlaylist());
                    // Rows are compared with the playing item by their reduced uris, ignoring
                    // case.
                    AudioItem currentAudioItem = isCurrentPlaylist
                            ? owner.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = owner.currentPlaylist.size();

                    // The cancel is checked per row, so onStop's cancel stops the scan between
                    // rows.
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem audioItem = owner.currentPlaylist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String fromUri = audioItem.uri;

                        // Determine if this item is the current audio item
                        boolean isCurrentItem;
                        if ((currentAudioItem != null) && (audioItem.uri != null)
                                && (currentAudioItem.uri != null)) {
                            isCurrentItem = AudioItem.reduceUri(audioItem.uri)
                                    .equalsIgnoreCase(AudioItem.reduceUri(currentAudioItem.uri));
                        } else {
                            isCurrentItem = false;
                        }

                        // See if the cache recognizes this item
                        if (owner.audioCacheService.isQueued(fromUri)) {
                            // Only items the cache knows about are updated.
                            CacheItem cacheItem = owner.audioCacheService.getItem(fromUri);
                            // A cached item whose file is missing, or whose storage is not ready,
                            // is marked uncached. A DOWNLOADED item not yet marked cached is
                            // marked cached when its file exists, and reset to NONE otherwise.
                            if (cacheItem.cached) {
                                // If the file is gone, mark as not cached
                                if (!(storageReady && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                    owner.audioCacheService.setCached(fromUri, false);
                                    statusChanged = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (storageReady && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                    owner.audioCacheService.setCached(fromUri, true);
                                } else {
                                    owner.audioCacheService.setCacheStatus(
                                            fromUri, CacheItem.Status.NONE);
                                }
                                statusChanged = true;
                            }

                            // Restart any pending downloads now that the network is ready
                            CacheItem.Status cacheStatus = cacheItem.status;
                            // With a network, queued downloadable non-live items are queued again.
                            // A PLAYING or STREAMING status on any row other than the playing one
                            // becomes STOPPED.
                            if (networkReady && (cacheStatus == CacheItem.Status.QUEUED)) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    owner.audioCacheService.queueDownload(
                                            audioItem.uri);
                                }
                            } else if (((cacheStatus == CacheItem.Status.PLAYING)
                                    || (cacheStatus == CacheItem.Status.STREAMING))
                                    && (!isCurrentPlaylist || !isCurrentItem)) {
                                owner.audioCacheService.setCacheStatus(
                                        fromUri, CacheItem.Status.STOPPED);
                                statusChanged = true;
                            }
                        }

                        // Adjust the playing, streaming, or paused status if this
                        // is the currently playing track in the current list
                        if (isCurrentPlaylist && isCurrentItem) {
                            // The playing row gets STREAMING or PLAYING, or PAUSED, from the
                            // service. Any other service state leaves the row unchanged.
                            CacheItem.Status playStatus;
                            if (owner.audioService.isPlaying()) {
                                playStatus = owner.audioService.isStreaming()
                                        ? CacheItem.Status.STREAMING
                                        : CacheItem.Status.PLAYING;
                            } else if (owner.audioService.isPaused()) {
                                playStatus = CacheItem.Status.PAUSED;
                            } else {
                                // continue skips setting a status, and the loop goes on to the
                                // next row.
                                continue;
                            }
                            owner.audioCacheService.setCacheStatus(fromUri, playStatus);
                            statusChanged = true;
                        }
                    } // for (item)
                }
                else {
                    // Without the audio service only the cached-file checks run; play statuses are
                    // left alone.
                    int count = owner.currentPlaylist.size();
                    for (int index = 0; (index < count) && !isCancelled(); ++index) {
                        AudioItem audioItem = owner.currentPlaylist.getItem(index);
                        if (audioItem == null) {
                            continue;
                        }
                        String fromUri = audioItem.uri;

                        // See if the cache recognizes this item
                        if (owner.audioCacheService.isQueued(fromUri)) {
                            // Rows whose file is fine, and non-downloaded rows, continue without
                            // counting as a change.
                            CacheItem cacheItem = owner.audioCacheService.getItem(fromUri);
                            if (cacheItem.cached) {
                                if (storageReady && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                owner.audioCacheService.setCached(fromUri, false);
                            } else {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                if (storageReady && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                    owner.audioCacheService.setCached(fromUri, true);
                                } else {
                                    owner.audioCacheService.setCacheStatus(
                                            fromUri, CacheItem.Status.NONE);
                                }
                            }
                            // Reached only after one of the two cache updates above.
                            statusChanged = true;
                        }
                    } // for ()
                }
            }

            // Boxed as a Boolean for onPostExecute.
            return statusChanged;
        }

        /**
         * Empty: a cancelled sync leaves the list as it is.
         */
        @Override
        protected void onCancelled() {
        }

        /**
         * <p>Called after the background thread finishes.</p>
         * <p>If the status of one or more items has changed, refreshes the track list.</p>
         *
         * @param result Whether the status changed
         */
        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only for an uncancelled run that changed something, and only
            // when the list exists.
            if (!isCancelled() && ((Boolean) result).booleanValue() && (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    } // CacheSyncTask

    private static boolean firstLaunch = true;
    /**
     * One checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Index of the activity class
    int activityIndex  = -1;
    // Ringtone type saved across permission receipt
    private int pendingType  = -1;
    // Ringtone index saved across permission receipt
    private int pendingIndex  = -1;
    /**
     * The default is replaced by the stored player type in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on the first message and reused after that.
     */
    private Toast toast = null;
    /**
     * True only between a configuration-change retention and the next pause.
     */
    private boolean retaining;

    /**
     * The last colour from the toolbar swatch, used for the controls panel background.
     */
    private int toolbarColor;

    // Stores the status text that's usually the current track's title
    private String statusText;

    // Audio service
    private AudioService audioService;
    /**
     * Null while stopped; created in onStart and cleared in onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // Audio cache service
    private boolean cacheServiceBound;
    /**
     * Set by cacheServiceConnection; most cache actions fall back to service intents while it is
     * null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingTrackHolder.CacheStatusListener cacheObserver;

    /**
     * Both receivers follow the same register-in-onStart, clear-in-onStop rule as
     * audioServiceReceiver.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Local broadcast manager for service communication
    private LocalBroadcastManager localBroadcastManager;

    // Cached offline files
    private Audioplayer_1594093708_c08eec4237.CacheSyncTask cacheSyncTask;

    // Track info dialog
    private View trackInfoView;
    /**
     * The track info fields are saved and restored with the instance state, so an open dialog
     * comes back with its text and scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a lookup is pending. It is saved as a parcelable, so the lookup can start
     * again after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup. The progress dialog's cancel and onDestroy stop it, and showTrackInfo
     * clears it.
     */
    MetadataLoadTask metadataTask;
    /**
     * Restored from saved state and compared in isNewUrl. volatile makes a write from any thread
     * visible to that read on the main thread.
     */
    volatile String lastBadHtml;

    // Whether playlist can be refreshed (false if it is hard-coded)
    private boolean playlistExpandable;

    // Playlist is queued up to start on service bound
    private boolean pendingAutoStart;
    /**
     * Declared without any reads or writes in this class.
     */
    private boolean retainingUnused;

    /**
     * The view is set in onCreate and read by the receivers, the sync task and the menu handlers
     * to redraw rows.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Refresh menu item
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner was asked for before the menu existed. It is saved across recreation and
     * cleared when the spinner stops.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the menu. It is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True only while the track info dialog should be showing. It is read by onPrepareDialog and
     * saved with the instance state.
     */
    boolean showingTrackInfo;

    // The primary playlist
    private Playlist currentPlaylist;

    /**
     * The view fields are looked up lazily. onStop clears seekBar and trackTitleView so they are
     * found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Control colours derived from the toolbar theme
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Both colours are replaced by applyThemeColors in onCreate.
     */
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * serviceBound means connected; bindRequested means a bind has been asked for, possibly not
     * yet connected.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * All four allow flags are true; they gate both the context menu entries and their handlers.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    /**
     * Keeps the share item in the options menu.
     */
    private boolean showShareOption = true;

    // Whether the paused position text is currently visible in the blink cycle
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so every post runs UI work there.
     */
    private final Handler mainHandler = new Handler();
    /**
     * -1 until onCreate reads the display's rotation.
     */
    private int lastRotation = -1;
    /**
     * -1 means no pending auto-play. It is set from the launch intent and reset once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs when the playback service connects. It stores the service, refreshes the panel,
     * reconciles the playlists, starts any pending auto-play and updates the mode icons.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service; get() may give null, and the checks
            // below allow for that.
            Audioplayer_1594093708_c08eec4237.this.audioService =
                    (AudioService) ((LocalBinder) binder).serviceRef.get();
            Audioplayer_1594093708_c08eec4237.this.serviceBound = true;
            // The panel is refreshed as soon as the service is known, before the playlists are
            // reconciled.
            Audioplayer_1594093708_c08eec4237.this.refreshPlaybackUi();
            // If the service is paused on this playlist, the blink starts as it would after a
            // Paused broadcast.
            if ((Audioplayer_1594093708_c08eec4237.this.audioService != null)
                    && Audioplayer_1594093708_c08eec4237.this.isPlayingCurrentPlaylist()
                    && (Audioplayer_1594093708_c08eec4237.this.audioService.getState()
                    == AudioService.State.Paused)) {
                Audioplayer_1594093708_c08eec4237.this.startBlink();
            }
            // Reconciling needs both a local playlist and a service.
            if ((Audioplayer_1594093708_c08eec4237.this.currentPlaylist != null)
                    && (Audioplayer_1594093708_c08eec4237.this.audioService != null)) {
                Playlist playlist = Audioplayer_1594093708_c08eec4237.this.audioService.getPlaylist();
                // A non-empty service playlist that matches this one is adopted, so both sides
                // share one object. An empty or missing one is replaced by the activity's
                // playlist.
                if ((playlist != null) && (playlist.size() != 0)) {
                    // Adopt the service's playlist if it is this one
                    if (Audioplayer_1594093708_c08eec4237.this.currentPlaylist.matches(playlist)) {
                        // The adapter gets the adopted instance too, so rows reflect the service's
                        // current index.
                        Audioplayer_1594093708_c08eec4237.this.currentPlaylist = playlist;
                        Audioplayer_1594093708_c08eec4237.this.audioService.startPosition = 0;
                        Audioplayer_1594093708_c08eec4237.this.audioService.setAutoResume(false);
                        TrackAdapter adapter = (TrackAdapter)
                                Audioplayer_1594093708_c08eec4237.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // Giving the service this playlist with start position and auto-resume cleared
                    // means the next PLAY starts from the beginning.
                    Audioplayer_1594093708_c08eec4237.this.audioService.setPlaylist(
                            Audioplayer_1594093708_c08eec4237.this.currentPlaylist);
                    Audioplayer_1594093708_c08eec4237.this.audioService.startPosition = 0;
                    Audioplayer_1594093708_c08eec4237.this.audioService.setAutoResume(false);
                }
                // An intent track index wins over the generic auto-start; each request is used up
                // once.
                if (Audioplayer_1594093708_c08eec4237.this.autoPlayTrack >= 0) {
                    Audioplayer_1594093708_c08eec4237.this.playTrack(
                            Audioplayer_1594093708_c08eec4237.this.autoPlayTrack);
                    Audioplayer_1594093708_c08eec4237.this.autoPlayTrack = -1;
                    Audioplayer_1594093708_c08eec4237.this.pendingAutoStart = false;
                } else if (Audioplayer_1594093708_c08eec4237.this.pendingAutoStart) {
                    Audioplayer_1594093708_c08eec4237.this.playTrack(0);
                    Audioplayer_1594093708_c08eec4237.this.pendingAutoStart = false;
                }
            }
            // Called even without a playlist; the getters then fall back to the service's modes
            // when no saved mode exists.
            Audioplayer_1594093708_c08eec4237.this.updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Audioplayer_1594093708_c08eec4237.this.serviceBound = false;
        }
    };

    /**
     * Runs when the cache service connects. It switches the service to the shared cache file,
     * merges this activity's own cache file, and starts a CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is taken from the binder's reference, as for the playback service.
            Audioplayer_1594093708_c08eec4237.this.audioCacheService =
                    (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            Audioplayer_1594093708_c08eec4237.this.cacheServiceBound = true;

            // Switch the cache service to the shared cache file
            AudioCacheService cacheService = Audioplayer_1594093708_c08eec4237.this.audioCacheService;
            // The shared cache file that every cache lookup here should use.
            String cacheFilename = "audio_cache.dat";
            if (cacheFilename.length() > 0) {
                // No switch happens when the service already uses this file.
                if (cacheService.currentCache != null) {
                    if (!cacheFilename.equals(cacheService.currentFileName)) {
                        // With no current file name the switch passes true. Otherwise the current
                        // cache is saved first and registered under its old name with null before
                        // switching with false.
                        if ((cacheService.currentFileName == null)
                                || (cacheService.currentFileName.length() <= 0)) {
                            cacheService.switchCache(cacheFilename, true);
                        } else {
                            // Example: the service is on "x.dat". x.dat is saved, its registration
                            // is cleared and the service moves to the shared file.
                            cacheService.startSave(cacheService.currentFileName);
                            AudioCacheService.registerCache(cacheService.currentFileName, null);
                            cacheService.switchCache(cacheFilename, false);
                        }
                    }
                } else {
                    // With no cache loaded yet, it switches directly with false.
                    cacheService.switchCache(cacheFilename, false);
                }
            }

            // Merge this activity's own cache file unless it is known to be missing
            String activityCacheFilename = "Audioplayer_1594093708_c08eec4237_cache.dat";
            // The merge is skipped when the cache service's preferences flag this file as not
            // found, or when it is already the current file.
            boolean notFound = false;
            if (activityCacheFilename.length() > 0) {
                // Read from the cache service's own preferences, under a key built from
                // "notfound_" and the file name.
                SharedPreferences preferences =
                        cacheService.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + activityCacheFilename, false);
                }
                // AudioCacheLoader is asked to merge this activity's file into the current cache
                // and then delete it.
                if (!notFound && !activityCacheFilename.equals(cacheService.currentFileName)) {
                    Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                    intent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.FILENAME",
                            activityCacheFilename);
                    intent.putExtra("com.example.lagu_nussa_dan_rara.offline.extra.MERGE_AND_DELETE", true);
                    cacheService.startService(intent);
                }
            }
            // A new task on every connection, with its owner set before execute. onStop cancels
            // it.
            Audioplayer_1594093708_c08eec4237.this.cacheSyncTask = new CacheSyncTask();
            Audioplayer_1594093708_c08eec4237.this.cacheSyncTask.owner = Audioplayer_1594093708_c08eec4237.this;
            Audioplayer_1594093708_c08eec4237.this.cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag and the observer are cleared; the service reference stays.
            Audioplayer_1594093708_c08eec4237.this.cacheServiceBound = false;
            Audioplayer_1594093708_c08eec4237.this.cacheObserver = null;
        }
    };

    // Blinks the current time while playback is paused
    private RepeatingTimer blinkTimer = new RepeatingTimer(new Runnable() {
        // Each tick flips the time text between visible and invisible. blinkVisible holds the
        // state for the next tick, and nothing happens when the view is not cached.
        @Override
        public void run() {
            if (Audioplayer_1594093708_c08eec4237.this.currentTimeView != null) {
                if (Audioplayer_1594093708_c08eec4237.this.blinkVisible) {
                    Audioplayer_1594093708_c08eec4237.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audioplayer_1594093708_c08eec4237.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audioplayer_1594093708_c08eec4237.this.blinkVisible =
                        !Audioplayer_1594093708_c08eec4237.this.blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        // The seek bar reposts this every second while the service plays. The chain ends once
        // playback stops or the service or seek bar is gone, as after onStop.
        @Override
        public void run() {
            if ((Audioplayer_1594093708_c08eec4237.this.audioService != null)
                    && (Audioplayer_1594093708_c08eec4237.this.seekBar != null)) {
                int position = Audioplayer_1594093708_c08eec4237.this.audioService.getCurrentPosition();
                // -1 means no position: the bar gets that value and the time shows "0:00".
                if (position != -1) {
                    Audioplayer_1594093708_c08eec4237.this.seekBar.setProgress(position);
                    Audioplayer_1594093708_c08eec4237.this.setCurrentTime(TimeFormatter.format(position));
                } else {
                    Audioplayer_1594093708_c08eec4237.this.seekBar.setProgress(position);
                    Audioplayer_1594093708_c08eec4237.this.setCurrentTime("0:00");
                }
                // Reposts only while playing, so a pause or stop ends the chain after one more
                // update.
                if (Audioplayer_1594093708_c08eec4237.this.audioService.isPlaying()) {
                    Audioplayer_1594093708_c08eec4237.this.seekBar.postDelayed(
                            Audioplayer_1594093708_c08eec4237.this.progressUpdater, 1000L);
                }
            }
        }
    };
}
