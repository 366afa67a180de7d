package com.garbevik.thecranberries;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The uri is an asset name (relative to the playlist's folder), a file
 * path or a URL. It travels in intents as a Parcelable only: being Serializable as well would make
 * putExtra(String, AudioItem) ambiguous.
 */
public class AudioItem implements Parcelable {

    /**
     * The row types of the track arrays.
     */
    public enum TrackType {
        ASSET, FILE, STREAM, PODCAST;

        /**
         * A live stream has no end and no file to keep.
         */
        public boolean isLive() {
            return this == STREAM;
        }

        /**
         * Maps asset, file, stream and podcast; any other text makes valueOf throw.
         */
        public static TrackType parse(String type) {
            return valueOf(type.trim().toUpperCase(Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String uri;
    public TrackType source;

    public AudioItem() {
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        description = in.readString();
        uri = in.readString();
        String type = in.readString();
        source = (type != null) ? TrackType.valueOf(type) : null;
    }

    /**
     * The shared sentinel; its uri is null, so it matches no row.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Both null counts as the same.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null) {
            return b == null;
        }
        return a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    /**
     * An http(s) uri may be shown, e.g. appended to the share text.
     */
    public boolean isUrlVisible() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isDownloadable() {
        return isUrlVisible() && (source == null || !source.isLive());
    }

    public boolean isAsset() {
        return source == TrackType.ASSET;
    }

    /**
     * An episode taken from a podcast feed.
     */
    public boolean isPodcast() {
        return source == TrackType.PODCAST;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString((source != null) ? source.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
