package com.Mimedex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a track as the phone's ringtone, notification sound or alarm: copies it to the public
 * folder for that sound type, adds it to MediaStore flagged for that type, makes it the default
 * with RingtoneManager and reports back with a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX =
            "com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.";

    // Intent extras
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    // RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4)
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    // Broadcast actions and their extras (RINGTONE_SET and ERROR also carry EXTRA_RINGTONE_TYPE)
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";
    public static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);

        try {
            Uri uri = setAs(item, folder, type);
            Intent broadcast = new Intent(ACTION_RINGTONE_SET);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
            broadcast.putExtra(EXTRA_RINGTONE_URI, uri.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers a SecurityException when WRITE_SETTINGS was not granted.
            e.printStackTrace();
            Intent broadcast = new Intent(ACTION_ERROR);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
            broadcast.putExtra(EXTRA_ERROR_MESSAGE,
                    e.getMessage() != null ? e.getMessage() : e.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
    }

    /**
     * Returns the MediaStore Uri that became the default for the type.
     */
    private Uri setAs(AudioItem item, String folder, int type) throws IOException {
        if (item == null || item.url == null || item.source == null) {
            throw new IOException("No track to set");
        }
        // A live stream has no file to copy.
        if (item.source.isLive()) {
            throw new IOException("A live stream cannot be set as a sound");
        }

        File directory = Environment.getExternalStoragePublicDirectory(directoryFor(type));
        if (directory == null) {
            throw new IOException("No external storage");
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Unable to create " + directory);
        }

        File file = new File(directory, fileNameOf(item));
        copyTrack(item, folder, file);

        String path = file.getAbsolutePath();
        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);

        // A row left by an earlier copy to the same path is replaced, not duplicated.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(file.getName()));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri uri = resolver.insert(contentUri, values);
        if (uri == null) {
            throw new IOException("Unable to add " + path + " to the media store");
        }

        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return uri;
    }

    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Unknown ringtone type " + type);
        }
    }

    /**
     * The copy keeps the file name of the track's url: the last segment of a remote URL's path,
     * or the last part of an asset or file path.
     */
    private static String fileNameOf(AudioItem item) throws IOException {
        String name;

        if (item.source == AudioItem.Source.REMOTE_FILE) {
            name = Uri.parse(item.url).getLastPathSegment();
        } else {
            name = new File(item.url).getName();
        }
        if (name == null || "".equals(name)) {
            throw new IOException("No file name in " + item.url);
        }
        return name;
    }

    private static String mimeTypeOf(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String extension = dot >= 0 ? fileName.substring(dot + 1).toLowerCase(Locale.US) : "";
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // An unknown extension still marks the row as audio.
        return mimeType != null ? mimeType : "audio/*";
    }

    /**
     * Writes the track to the file: an asset from the playlist's audio folder, a file from its
     * path, a remote file downloaded over HTTP. A failed copy leaves no partial file behind.
     */
    private void copyTrack(AudioItem item, String folder, File file) throws IOException {
        HttpURLConnection connection = null;
        InputStream in = null;

        try {
            switch (item.source) {
                case ASSET: {
                    // With folder "audio" and url "a.mp3" the asset path is "audio/a.mp3"; a
                    // null or empty folder uses the url alone.
                    String path = folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url;
                    in = getAssets().open(path);
                    break;
                }
                case FILE: {
                    in = new FileInputStream(item.url);
                    break;
                }
                case REMOTE_FILE: {
                    connection = (HttpURLConnection) new URL(item.url).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MILLIS);
                    connection.setReadTimeout(TIMEOUT_MILLIS);
                    int code = connection.getResponseCode();
                    if (code < 200 || code >= 300) {
                        throw new IOException("HTTP " + code + " for " + item.url);
                    }
                    in = connection.getInputStream();
                    break;
                }
                default: {
                    throw new IOException("Unsupported source " + item.source);
                }
            }

            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                file.delete();
                throw e;
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
