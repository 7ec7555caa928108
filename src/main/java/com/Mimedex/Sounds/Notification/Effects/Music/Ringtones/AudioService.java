package com.Mimedex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a {@link Playlist} with one {@link MediaPlayer}: assets from the playlist's
 * audio folder, files by path and remote tracks by URL. It is bound through {@link ServiceBinder}
 * and driven by the audio action intents; every change goes out as a local broadcast, and a
 * notification leading back to the playlist's screen is shown while a track plays or is paused.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.";

    // Intent actions
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    // Local broadcasts
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    // Extras
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The running instance, so the playlist manager's static calls can reach it. Set in onCreate
     * and cleared in onDestroy, both on the main thread.
     */
    private static AudioService instance;

    /**
     * The index played when a PLAY intent names no valid track, and when a playlist handed over
     * through onPlaylistLoaded or onPlaylistExpanded starts playing by itself (see autoStart).
     */
    int startIndex;

    /**
     * When set, a playlist that the service takes from onPlaylistLoaded or onPlaylistExpanded
     * starts playing at startIndex.
     */
    private boolean autoStart;

    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;

    /**
     * The playlist index of the track last given to the player, -1 when none. PLAY resumes only a
     * pause on this index, and TRACK_CHANGED goes out when it changes.
     */
    private int loadedIndex = -1;

    /**
     * The id of the latest start request, so stopping lets the service end only when no newer
     * request has arrived.
     */
    private int lastStartId;

    private LocalBroadcastManager broadcastManager;

    // ==================================================
    // Service
    // ==================================================

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Notification channels exist only from API 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            if (playlist != null && !playlist.isValidIndex(index)) {
                index = startIndex;
            }
            if (state == PlaybackState.Paused && index == loadedIndex) {
                resume();
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) {
                playOrCue(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                if (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                    playOrCue(playlist.getCurrentIndex());
                } else {
                    stop();
                }
            }
        }
        // audio.action.START only creates or binds the service: nothing to do here
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        loadedIndex = -1;
        state = PlaybackState.Stopped;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        super.onDestroy();
    }

    // ==================================================
    // Playlist hand-over from the playlist manager
    // ==================================================

    /**
     * Called from the playlist manager's worker thread once a saved playlist is loaded.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        offerPlaylist(loaded);
    }

    /**
     * Called from the playlist manager's worker thread once a playlist is expanded.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        offerPlaylist(expanded);
    }

    /**
     * A running service that holds no playlist takes one that has items. The check and the
     * hand-over run on the main thread, where the service and its callers use the playlist.
     */
    private static void offerPlaylist(final Playlist offered) {
        if (offered == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.playlist == null && offered.size() > 0) {
                    service.setPlaylist(offered);
                    if (service.autoStart) {
                        service.play(service.startIndex);
                    }
                }
            }
        });
    }

    // ==================================================
    // Public API for bound clients
    // ==================================================

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = state;
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public String getTitle() {
        AudioItem item = getCurrentItem();
        return item != null ? item.title : null;
    }

    /**
     * The playback position in milliseconds, -1 when no track is prepared.
     */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * The track's duration in milliseconds, -1 when no track is prepared.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /**
     * True while the player holds a prepared track, that is while it plays or is paused.
     */
    public boolean isPrepared() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return item != null && item.source != null && item.source.isLive();
    }

    /**
     * Seeks the prepared track and tells the clients the new position. Without a prepared track
     * nothing happens.
     */
    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    // ==================================================
    // Playback
    // ==================================================

    /**
     * Makes index the playlist's current track and starts preparing it. An index outside the
     * playlist does nothing.
     */
    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        if (index != loadedIndex) {
            loadedIndex = index;
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        }

        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }

        try {
            if (item.isAsset()) {
                String folder = playlist.audioFolder;
                String path = folder == null || folder.length() == 0 ? item.url : folder + "/" + item.url;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                // A file's url is its path; remote files and live streams are played from their URL
                player.setDataSource(item.url);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // The player refuses a source it cannot open with an IOException or, on some sources
            // and on a test host without media for it, with an unchecked exception.
            fail(item);
            return;
        }

        setState(PlaybackState.Preparing);
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, item.title);
        broadcast(intent);
    }

    /**
     * Previous and next play the track they move to, except while stopped: then they only move
     * the playlist's cursor, which a later PLAY starts from. The unchanged state goes out again,
     * so the clients redraw the list with the moved cursor.
     */
    private void playOrCue(int index) {
        if (state == PlaybackState.Stopped) {
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            setState(PlaybackState.Stopped);
        } else {
            play(index);
        }
    }

    private void resume() {
        player.start();
        setState(PlaybackState.Playing);
        startForeground(R.id.audio_playback_notification, buildNotification());
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    /**
     * Stops and resets the player, removes the notification and lets the service end once no
     * client is bound.
     */
    private void stop() {
        if (player != null) {
            player.reset();
        }
        loadedIndex = -1;
        setState(PlaybackState.Stopped);
        stopForeground(true);
        stopSelf(lastStartId);
    }

    /**
     * Stops playback, then reports the error, so the clients show the message after clearing the
     * stopped track's title.
     */
    private void fail(AudioItem item) {
        stop();
        String name = "";
        if (item != null) {
            name = item.title != null && item.title.length() > 0 ? item.title : item.url;
        }
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, name));
        broadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
        startForeground(R.id.audio_playback_notification, buildNotification());
    }

    /**
     * At a track's natural end the playlist picks the next one by its repeat and shuffle modes;
     * when it has none, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.END_OF_TRACK)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    /**
     * Returning true marks the error handled, so the player does not also report completion.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getCurrentItem());
        return true;
    }

    // ==================================================
    // State, broadcasts and notification
    // ==================================================

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The notification opens the playlist's screen, or the app's launch screen when the playlist
     * names none, marked as coming from the notification so the screen leaves playback alone.
     */
    private Notification buildNotification() {
        Intent intent;
        if (playlist != null && playlist.className != null) {
            intent = new Intent().setClassName(this, playlist.className);
        } else {
            intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTitle())
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        if (intent != null) {
            intent.putExtra("fromNotification", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }
}
