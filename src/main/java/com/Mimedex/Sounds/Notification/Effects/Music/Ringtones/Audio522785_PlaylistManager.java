/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, and
 * reports each outcome through local broadcasts. A LOAD reads a playlist file through a
 * PlaylistLoader, checks its age, and on success stores it in the static loadedPlaylist; EXPAND
 * and SAVE then work on that stored playlist, so they need a prior successful LOAD or a call to
 * setLoadedPlaylist. Every status change goes both into a volatile field and into shared
 * preferences, which the static readStatus helpers read back. A CANCEL intent is caught in
 * onStartCommand on the main thread, flags the running loader or expander, and stops the service.
 */
package com.Mimedex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio522785_PlaylistManager extends IntentService {
    /**
     * Created in onCreate; every broadcast method relies on it being set before onHandleIntent
     * runs.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * setStatus keeps it in step with the "STATUS" preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only in onStartCommand and never cleared, so once a CANCEL arrives, later LOAD and
     * EXPAND jobs in this instance also end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static so the result outlives one service instance: broadcastLoaded and broadcastExpanded
     * write it, and EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist;

    // Current loader and expander, kept so they can be cancelled
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private static final String SHARED_PREFS_APP = "com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.";

    private static final String SHARED_PREFS_GROUP = SHARED_PREFS_APP +
                    "Audio522785.PlaylistManager";

    /**
     * Actions and broadcasts use this longer prefix, e.g. ACTION_LOAD becomes SHARED_PREFS_APP +
     * "Audio522785.PlaylistManager.action.LOAD", while EXTRA_FILENAME becomes SHARED_PREFS_APP +
     * "PlaylistManager.extra.FILENAME".
     */
    private static final String SHARED_PREFS_KEY_PREFIX = SHARED_PREFS_GROUP + ".";

    // Intent extras use a prefix without the app part
    private static final String EXTRA_KEY_PREFIX = SHARED_PREFS_APP +
            "PlaylistManager.";

    // Intent actions and parameters
    public static final String ACTION_LOAD = SHARED_PREFS_KEY_PREFIX +
            "action.LOAD";

    public static final String ACTION_EXPAND = SHARED_PREFS_KEY_PREFIX +
            "action.EXPAND";

    public static final String ACTION_SAVE = SHARED_PREFS_KEY_PREFIX +
            "action.SAVE";

    public static final String ACTION_CANCEL = SHARED_PREFS_KEY_PREFIX +
            "action.CANCEL";

    public static final String EXTRA_FILENAME = EXTRA_KEY_PREFIX +
            "extra.FILENAME";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_KEY_PREFIX +
            "extra.PLAYLIST_ID";

    /**
     * Read as a long; a value of 0 or less turns off the staleness check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLSECS = EXTRA_KEY_PREFIX +
            "extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID = EXTRA_KEY_PREFIX +
            "extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = EXTRA_KEY_PREFIX +
            "extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_KEY_PREFIX +
            "extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_KEY_PREFIX +
            "extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_KEY_PREFIX +
            "extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS = EXTRA_KEY_PREFIX +
            "extra.STATUS";

    // Broadcast actions
    public static final String ACTION_PLAYLIST_LOADED = SHARED_PREFS_KEY_PREFIX +
            "broadcast.PLAYLIST_LOADED";

    public static final String ACTION_PLAYLIST_NOT_LOADED = SHARED_PREFS_KEY_PREFIX +
            "broadcast.PLAYLIST_NOT_LOADED";

    public static final String ACTION_PLAYLIST_EXPANDED = SHARED_PREFS_KEY_PREFIX +
            "broadcast.PLAYLIST_EXPANDED";

    public static final String ACTION_PLAYLIST_SAVED = SHARED_PREFS_KEY_PREFIX +
            "broadcast.PLAYLIST_SAVED";

    public static final String ACTION_PLAYLIST_ERROR = SHARED_PREFS_KEY_PREFIX +
            "broadcast.ERROR";

    // Statics //
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        // Falls back to UNKNOWN when no status has been saved yet; PlaylistStatus.valueOf throws
        // IllegalArgumentException if the stored name matches no constant.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        // The same group and key that saveStatus writes, so any component with a context sees the
        // last status the service committed.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                SHARED_PREFS_GROUP, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(s);
        }

        return playlistStatus;
    }

    public static String getPrefix() {
        return SHARED_PREFS_KEY_PREFIX;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio522785_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audio522785_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 means a playlist started this way is never judged STALE, however old its
        // timestamp is.
        intent.putExtra(EXTRA_MAX_AGE_MILLSECS, 0L);

        return intent;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);

        return (playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);

        // Callers can use this to tell whether the playlist is about to change or be written,
        // since an EXPAND can end by saving.
        return (playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    // IntentService overrides
    public Audio522785_PlaylistManager() {
        super("Audio522785_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Create local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop loader (unless saving) or expander if running when going down
        if (this.status != PlaylistStatus.SAVING &&
                this.loader != null && (
                this.loader.state == Playlist.PlaylistLoader.LoaderState.PENDING ||
                this.loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Only a pending or running expander is cancelled; a finished one is left as it is.
        if (this.expander != null && (
                this.expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING ||
                        this.expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        String playlistId;

        Playlist playlist;

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // The status is written before the filename is checked, so an empty request still
                // moves through LOADING to ERROR_LOADING.
                this.setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is missing; createLoadIntent
                // always sends 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLSECS, 86400000L); // 1 day

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);

                    // Check whether loading was cancelled
                    if (cancelled ||
                            (this.loader != null && this.loader.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastLoaded(filename, playlist);
                    } else {
                        // loadPlaylist has already set the reason (NOT_FOUND, STALE or
                        // ERROR_LOADING), and broadcastNotLoaded passes it on in EXTRA_STATUS.
                        broadcastNotLoaded(filename);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                playlist = null;
                String filenameAfterExpanding;
                boolean saveAfterExpanding;

                // Taken once into a local so the whole job works on one playlist even if the
                // static field changes in the meantime.
                Playlist playlistToExpand = loadedPlaylist;

                if (playlistToExpand != null)
                {
                    playlistId = playlistToExpand.playlistId;

                    int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);

                    int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);

                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);

                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);

                    filenameAfterExpanding = intent.getStringExtra(
                            EXTRA_FILENAME);

                    // Saving needs both the boolean extra and a filename that isn't empty; a
                    // missing (null) filename passes this test, but savePlaylist then rejects it
                    // and reports ERROR_SAVING.
                    if (!"".equals(filenameAfterExpanding) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    } else {
                        saveAfterExpanding = false;
                    }

                    if (!cancelled) {
                        Resources res = this.getResources();

                        // The four resource ids select string arrays whose entries become the new
                        // tracks; the ids default to 0 when their extras are absent.
                        if (res != null) {
                            // Kept in a field so it can be cancelled co-operatively
                            this.expander = new Playlist.PlaylistExpander(
                                    playlistToExpand.playlistId,
                                    playlistToExpand.name);

                            if (this.expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(
                                        descriptionsResId);
                                String[] trackTypes = res.getStringArray(
                                        trackTypesResId);

                                // Copies the album-level metadata so the expanded playlist keeps
                                // the artist, album, genre and year of the one it replaces.
                                this.expander.artist = playlistToExpand.artist;
                                this.expander.album = playlistToExpand.album;
                                this.expander.genre = playlistToExpand.genre;
                                this.expander.year = playlistToExpand.year;

                                playlist =
                                        this.expander.addTracks(files, titles, descriptions, trackTypes)
                                                .build();
                            }
                        }
                    }

                    // Checked after build so that a cancel arriving during addTracks is reported
                    // as CANCELLED_EXPANDING even when a playlist was produced.
                    if (cancelled || (this.expander != null &&
                            this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told before the broadcast goes out; broadcastExpanded
                        // then replaces loadedPlaylist with the expanded version.
                        AudioService.onPlaylistExpanded(playlist);

                        // Broadcast that we have expanded
                        broadcastExpanded(playlist);

                        if (saveAfterExpanding) {
                            // Runs in the same job, so the save sets SAVING and then SAVED or
                            // ERROR_SAVING on top of EXPANDED.
                            this.savePlaylist(playlist, filenameAfterExpanding);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);

                // Saves whatever LOAD or EXPAND last stored; if nothing is loaded, savePlaylist
                // sends an ERROR_SAVING broadcast.
                playlist = loadedPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService handles intents one after another on its worker, so a CANCEL handled only
        // in onHandleIntent would wait until the running job had finished; acting here lets it
        // stop the running job.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Telegraph we want to stop
            cancelled = true;

            // Politely cancel loader/expander if already running
            if (this.loader != null) {
                // The loader is flagged only through its state field, which its load method has to
                // check as it goes; the expander offers a cancel method instead.
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (this.expander != null) {
                this.expander.cancel();
            }

            // Stop the service now
            this.stopSelf();
        }

        // The CANCEL intent is still queued by the superclass, where onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    // Private methods //
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Kept in the field, not a local, so onStartCommand and onDestroy can cancel it while load
        // runs.
        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null) {
            try {
                // The time is taken before loading, so the age is measured against the moment the
                // request started, not when reading finished.
                final long now = System.currentTimeMillis();

                this.loader.load(this, filename);

                // A cancelled load leaves the status at LOADING here; onHandleIntent changes it to
                // CANCELLED_LOADING afterwards.
                if (this.loader.isCancelled() ||
                        this.loader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
                    // It could have been cancelled or an I/O error happened
                    playlist = null;
                    if (this.loader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // For example, with a maxAge of 86400000 and a timestamp two days old, age is
                    // 172800000, which is over the limit, so the result is STALE and no playlist
                    // is returned.
                    long age = now - this.loader.timestamp;

                    // A negative age means the saved timestamp is later than now, and that case is
                    // also treated as stale.
                    if (maxAge > 0L &&
                            (age < 0L || age > maxAge)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(this.loader, this, (byte) 0);

                        this.setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is a subclass, which
                // keeps a missing file apart from other read errors.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlistToSave, String filenameToSaveTo) {
        // Each failure case (no playlist, null or empty filename, or an IOException) falls through
        // to the shared ERROR_SAVING code at the end.
        if ((playlistToSave != null) && (filenameToSaveTo != null &&
                !("").equals(filenameToSaveTo))) {
            this.setStatus(PlaylistStatus.SAVING);

            // Save the supplied (loaded) playlist
            loader = new Playlist.PlaylistLoader(playlistToSave);

            if (loader != null) {
                try {
                    loader.save(this, filenameToSaveTo);
                    this.setStatus(PlaylistStatus.SAVED);

                    this.broadcastSaved(filenameToSaveTo);

                    // Returning here keeps a successful save from reaching the failure code below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Fail
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        // Unlike the other error paths, this one can send a null filename, and broadcastError then
        // leaves that extra out.
        this.broadcastError(filenameToSaveTo, null);
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences prefs = this.getSharedPreferences(
                SHARED_PREFS_GROUP, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes the preference before returning, so a readStatus call made right
                // after setStatus sees the new value.
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;

        this.saveStatus("STATUS", newStatus);
    }

    // Broadcast methods //
    private void broadcastLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Stored before the broadcast is sent so receivers that call getLoadedPlaylist in response
        // find the new playlist.
        loadedPlaylist = playlist;

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Receivers learn why loading failed from this status name, such as NOT_FOUND or STALE.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        loadedPlaylist = playlist;

        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status tells cancellation apart from failure, e.g. CANCELLED_EXPANDING against
        // ERROR_EXPANDING, since both use the same action.
        intent.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        // Each extra is added only when present, so receivers must handle a missing filename or
        // playlist id, and after a failed EXPAND with nothing loaded, both are missing.
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

}
