package com.Mimedex.Sounds.Notification.Effects.Music.Ringtones;

/**
 * How tracks are played: streamed by the player from where they are.
 */
public enum PlayerType {
    STREAM
}
