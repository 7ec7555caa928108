package com.Mimedex.Sounds.Notification.Effects.Music.Ringtones;

import android.os.AsyncTask;

/**
 * Base of the background tasks that fetch a track's info for the track info dialog. The result
 * (of whatever type the task produces, or null on failure) goes to the listener on the main
 * thread. A cancelled task reports nothing.
 */
public abstract class InfoLoader<P> extends AsyncTask<P, Void, Object> {

    public interface Listener {
        void onInfoLoaded(Object result);
    }

    private final Listener listener;

    public InfoLoader(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (listener != null) {
            listener.onInfoLoaded(result);
        }
    }
}
