/*
 * Plain data holder for one playlist track, passed between components as a Parcelable. The URI
 * decides how the player reaches the track: isAsset covers URIs without a scheme, read from the
 * assets, and isWebUrl covers http and https. Two kinds of equality exist. equals and hashCode
 * compare every field, while areSame compares only reduced URIs, so one track reached under http
 * or https, or with a trailing slash, counts as the same.
 */
package com.velvevia.lagu_nussa_dan_rara.offline;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * <p>One track of a playlist.</p>
 * <p>A uri without a scheme names a file in the playlist's assets folder; an http or https uri is
 * a file on the web (or a live stream) that can be downloaded to the offline cache.</p>
 */
public class AudioItem implements Parcelable {
    public enum Type {
        AUDIO, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    // Shared by every caller of empty(), so it can be told apart by reference
    private static final AudioItem EMPTY = new AudioItem();

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /**
     * The type defaults to AUDIO, so an item built without a type is not a live stream.
     */
    public Type type = Type.AUDIO;

    public AudioItem() {
    }

    public boolean isWebUrl() {
        String scheme = (this.uri != null) ? Uri.parse(this.uri).getScheme() : null;
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    public boolean isAsset() {
        // An empty uri is neither an asset nor a web URL, and any scheme, such as file or content,
        // rules out an asset.
        return (this.uri != null) && (this.uri.length() > 0)
                && (Uri.parse(this.uri).getScheme() == null);
    }

    public boolean isDownloadable() {
        // Only the scheme is checked, so live streams on http count as downloadable too.
        return this.isWebUrl();
    }

    /**
     * Whether the two items are the same track: the same object, or addresses that are equal
     * after {@link #reduceUri(String)}, ignoring case.
     */
    public static boolean areSame(final AudioItem a, final AudioItem b) {
        if (a == b) {
            return true;
        }
        if ((a == null) || (b == null) || (a.uri == null) || (b.uri == null)) {
            return false;
        }
        return reduceUri(a.uri).equalsIgnoreCase(reduceUri(b.uri));
    }

    /**
     * The item that stands for "no track".
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Drops the scheme and a trailing slash, so that "http://host/a/" and "https://host/a" give
     * the same "host/a".
     */
    public static String reduceUri(final String uri) {
        // The pattern matches a letter followed by letters, digits, plus, dot or hyphen, then
        // "://". Only that prefix and a single trailing slash are removed, so "host/a//" keeps one
        // slash. A string without "://" passes through unchanged.
        String reduced = uri.replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://", "");
        return reduced.endsWith("/") ? reduced.substring(0, reduced.length() - 1) : reduced;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        // This is stricter than areSame: the same URI with a different title is not equal.
        return Objects.equals(this.uri, item.uri) && Objects.equals(this.title, item.title)
                && Objects.equals(this.description, item.description)
                && Objects.equals(this.artist, item.artist) && Objects.equals(this.album, item.album)
                && Objects.equals(this.year, item.year) && (this.type == item.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.uri, this.title, this.description, this.artist, this.album,
                this.year, this.type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // createFromParcel reads the fields back in this exact order, so adding a field means
        // changing both methods.
        dest.writeString(this.uri);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.artist);
        dest.writeString(this.album);
        dest.writeString(this.year);
        // The type travels as its enum name and is restored with valueOf, which throws on a name
        // that matches no constant.
        dest.writeString(this.type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
