package com.Mimedex.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

/**
 * Reads the tags of a track given by URL (http or https) or by file path into an AudioMetadata.
 * Any failure hands back null.
 */
public class ResolveInfoTask extends InfoLoader<String> {

    public ResolveInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... params) {
        String url = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            String lower = url.toLowerCase(Locale.US);
            // Network sources need the headers variant; anything else is a local path.
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            return AudioMetadata.from(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
