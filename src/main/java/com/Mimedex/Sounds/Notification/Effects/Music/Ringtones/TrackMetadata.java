package com.Mimedex.Sounds.Notification.Effects.Music.Ringtones;

/**
 * A live stream's status as its server reports it: online flag, listener counts, bitrate and
 * the current song title (the description).
 */
public class TrackMetadata {
    // The screen tells "no metadata" by comparing with this instance by reference.
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    public int online;
    public int currentListeners;
    public int listenerLimit;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    private final String description;

    TrackMetadata(String description) {
        this.description = description != null ? description : "";
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * Never null; "" when the server gave no title.
     */
    public String getDescription() {
        return description;
    }
}
