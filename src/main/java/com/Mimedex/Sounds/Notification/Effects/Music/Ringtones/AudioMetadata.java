package com.Mimedex.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;

/**
 * Artist, album and year read from an audio file's tags. An absent tag is "".
 */
public class AudioMetadata {
    public String artist;
    public String album;
    public String year;

    public AudioMetadata(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags from a retriever whose data source is already set.
     */
    static AudioMetadata from(MediaMetadataRetriever retriever) {
        return new AudioMetadata(
                extract(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                extract(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                extract(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    private static String extract(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
