package com.velvevia.lagu_nussa_dan_rara.offline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist.
 */
public class AudioService extends Service {
    public enum State { Stopped, Preparing, Playing, Paused }

    public int startPosition;

    public static void onPlaylistLoaded(final Playlist playlist) {
    }

    public static void onPlaylistExpanded(final Playlist playlist) {
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new LocalBinder<>(this);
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
    }

    public Playlist getPlaylist() {
        return null;
    }

    public AudioItem getCurrentItem() {
        return null;
    }

    public String getNowPlayingText() {
        return "";
    }

    public boolean isPrepared() {
        return false;
    }

    public boolean isPlaying() {
        return false;
    }

    public boolean isPaused() {
        return false;
    }

    public boolean isStopped() {
        return true;
    }

    public boolean isStreaming() {
        return false;
    }

    public State getState() {
        return State.Stopped;
    }

    public int getDuration() {
        return -1;
    }

    public int getCurrentPosition() {
        return -1;
    }

    public void seekTo(final int position) {
    }

    public void setAutoResume(final boolean autoResume) {
    }

    public Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return Playlist.ShuffleMode.SEQUENTIAL;
    }
}
