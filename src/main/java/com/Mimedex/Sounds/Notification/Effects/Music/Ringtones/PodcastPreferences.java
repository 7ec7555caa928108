/*
 * Reads the player type, which is stored by enum name under "player_type" and is STREAM when
 * unset; a stored name that is not a constant makes valueOf throw.
 */
package com.Mimedex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's player settings, in the app's default preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
