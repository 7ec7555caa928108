package com.Mimedex.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The url is an asset path relative to the playlist's audio folder for
 * an asset, a file path for a file, and an http(s) URL for a remote file or a live stream.
 */
public class AudioItem implements Parcelable {
    /**
     * Where a track comes from, as named by the track-types array.
     */
    public enum Source {
        ASSET, FILE, REMOTE_FILE, LIVE_STREAM;

        public boolean isLive() {
            return this == LIVE_STREAM;
        }

        /**
         * "asset", "file", "remote_file" or "live_stream", in any case.
         */
        public static Source fromType(String type) {
            return valueOf(type.trim().toUpperCase(java.util.Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * Only a URL that others can open is worth sharing.
     */
    public boolean isShareable() {
        return source == Source.REMOTE_FILE || source == Source.LIVE_STREAM;
    }

    public boolean isDownloadable() {
        return source == Source.REMOTE_FILE;
    }

    /**
     * Two items are the same track when their normalized URLs match, ignoring case.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.url != null && b.url != null
                && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    /**
     * Trims the URL and drops a trailing slash, so "http://host/a/ " and "http://host/a" match.
     */
    public static String normalizeUrl(String url) {
        String normalized = url.trim();
        return normalized.endsWith("/") ? normalized.substring(0, normalized.length() - 1) : normalized;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return ObjectUtil.areEqual(url, item.url) && ObjectUtil.areEqual(title, item.title)
                && ObjectUtil.areEqual(description, item.description) && ObjectUtil.areEqual(artist, item.artist)
                && ObjectUtil.areEqual(album, item.album) && ObjectUtil.areEqual(year, item.year)
                && source == item.source;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{url, title, description, artist, album, year, source});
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
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
