package com.velvevia.lagu_nussa_dan_rara.offline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {
    public enum Type {
        AUDIO, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type = Type.AUDIO;

    public AudioItem() {
    }

    public boolean isWebUrl() {
        throw new UnsupportedOperationException();
    }

    public boolean isAsset() {
        throw new UnsupportedOperationException();
    }

    public boolean isDownloadable() {
        throw new UnsupportedOperationException();
    }

    public static boolean areSame(final AudioItem a, final AudioItem b) {
        throw new UnsupportedOperationException();
    }

    public static AudioItem empty() {
        throw new UnsupportedOperationException();
    }

    public static String reduceUri(final String uri) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        throw new UnsupportedOperationException();
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            throw new UnsupportedOperationException();
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
