/*
 * Value object for one playlist track: url and source together identify it, while title,
 * description and the tag fields are only shown. It travels between components as a Parcelable,
 * written and read back field by field in one fixed order.
 */
package com.sellarex.KicauBurungLengkap;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from, as the *_track_types arrays name it: a bundled file, a remote
     * file, a live stream, or an M3U playlist that expansion replaces by its entries.
     */
    public enum TrackType {
        ASSET, URL, LIVE, PLAYLIST;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * The type that a *_track_types entry names ("asset", "url", "live", "playlist").
         */
        public static TrackType of(String name) {
            // Trimmed and upper-cased in Locale.US, so " Live " gives LIVE in any device locale;
            // an unknown name throws IllegalArgumentException and null throws
            // NullPointerException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * Shared by every caller of empty(), so its public fields must not be changed.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    /**
     * The location: a path under the playlist's folder for a bundled file, else a URL. It is also
     * the track's cache key.
     */
    public String url;
    public String title;
    public String description;
    /**
     * artist, album and year are not set by the constructor and stay null until assigned.
     */
    public String artist;
    public String album;
    public String year;
    public TrackType source;

    public AudioItem(String url, String title, String description, TrackType source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * The marker for "no track", matching no real item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null against an item does not.
        return a == b || (a != null && a.matches(b));
    }

    /**
     * True when the other item is the same track.
     */
    public boolean matches(AudioItem other) {
        // Title, description and tags play no part, so an entry renamed but with the same source
        // and url still matches.
        return other != null && source == other.source && TextUtils.equals(url, other.url);
    }

    public boolean isAsset() {
        return source == TrackType.ASSET;
    }

    /**
     * A remote file, which can be downloaded into the cache.
     */
    public boolean isRemote() {
        return source == TrackType.URL;
    }

    /**
     * True when the URL may be given in the share text.
     */
    public boolean isShareable() {
        return source == TrackType.URL || source == TrackType.LIVE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // source is written by its constant name, so it must be non-null when the item is
        // parcelled.
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads follow the write order exactly; the null source passed here is replaced below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
