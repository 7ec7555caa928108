/*
 * Shows a playlist of audio tracks with play controls, keeps it in step with a bound AudioService
 * that does the playing, and lets the user set a track as ringtone, notification or alarm sound,
 * share it, or view its details. The playlist is built from resource arrays in onCreate, or loaded
 * and expanded by Audio522785_PlaylistManager, whose broadcasts hand it back through a static
 * slot; applyPlaylistLoadedState then merges it with what the service is playing. onStart binds
 * the audio and cache services and registers local receivers, and onStop undoes each step. Most UI
 * updates run only while isPlayingPlaylist finds the service playing this activity's playlist.
 */
package com.Mimedex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Activity for playing audio files.
 */
public class Audio522785 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Shared by all instances and created once in the static block; isParentReachable asks it
     * whether the parent screen can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker;

    static {
        parentChecker = new AndromoActivity.ParentChecker();
    }

    /**
     * Shows the playlist. Its adapter is created by the first refreshList call, so getAdapter()
     * can be null before a playlist exists, and callers check for that.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set when a refresh animation is requested before the refresh menu item exists;
     * onCreateOptionsMenu starts the animation at that point. Saved and restored with the instance
     * state.
     */
    private boolean refreshSpinning;
    /**
     * When false, onCreateOptionsMenu removes the refresh item. Set when the playlist comes from a
     * saved file rather than from the resource arrays.
     */
    private boolean needsRefresh;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Null until onServiceConnected runs, and again after onDestroy; every use in this class
     * checks it first. Its getPlaylist() can be a different object from playlist, which is why
     * isPlayingPlaylist compares the two.
     */
    private AudioService audioService;
    private AudioCache audioCache;
    private LocalBroadcastManager broadcastManager;

    /**
     * Registered in onStart, then unregistered and set to null in onStop, so a null value means
     * not registered and the next onStart registers a fresh one.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created lazily by showToast and reused for every message.
     */
    private Toast toast;
    /**
     * Tint for play, pause, next, previous, the time labels and active indicators. The default is
     * white with alpha 0xDF, which is 223 of 255 or about 87% opaque; applyThemeColors replaces it
     * from the toolbar theme or swatch.
     */
    private int controlColor;
    /**
     * Tint for the shuffle and repeat indicators in their off state. applyThemeColors sets it to a
     * contrast colour against controlColor when a toolbar theme is found.
     */
    private int indicatorColor;

    /**
     * Pulses the current-time label while playback of this playlist is paused. startBlinking
     * starts it and stopBlinking ends it.
     */
    private BlinkScheduler blinkTimer;
    /**
     * Visibility that the next blink applies. It is flipped after each run, so the label
     * alternates.
     */
    private boolean blinkVisible;
    /**
     * Refreshes the seek bar and the time label once, then reposts itself one second later while
     * the service is playing, so the loop ends by itself after a pause or stop; updatePlayback
     * starts it again.
     */
    private Runnable progressUpdater;
    /**
     * This activity's copy of the playlist. It is null while the playlist manager is still loading
     * or expanding. It can be a different object from the service's playlist until
     * onServiceConnected or applyPlaylistLoadedState ties the two together.
     */
    private Playlist playlist;
    /**
     * Index of this class in R.array.activity_000_classes, found in onCreate; -1 if the class is
     * not listed. Used to look up the fallback share title.
     */
    int activityIndex;
    /**
     * True when a saved playlist file exists. It makes onCreate load rather than build from the
     * arrays, lets onRestart reload, and makes onStop save the playlist.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. refreshList or
     * onServiceConnected consumes it once by playing the first track.
     */
    private boolean autoPlayOnStart;
    /**
     * Track to play at launch, from the AutoPlayTrack intent extra; -1 for none. It takes
     * precedence over autoPlayOnStart and is reset to -1 once used.
     */
    private int autoPlayIndex;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It survives
     * recreation under the StatusText key. updatePlayback replaces it with the service's title
     * while it is null or equals the no_track string.
     */
    private String statusText;
    /**
     * Read from PodcastPreferences on every onStart; the constructor's STREAM is only the value
     * before that.
     */
    private PlayerType playerType;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop.
     * serviceBinding is set when bindService is called and is cleared only in onStop, so onStop
     * unbinds even when the connection never completed.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Set by cacheConnection, and null until the cache service binds. The context actions fall
     * back to starting the service with an intent while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * True while the track details dialog should be shown. OK or cancel clears it, and it is saved
     * so the dialog state survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * Text for dialog 2. showTrackInfo or the file info listener fills these fields and
     * onPrepareDialog reads them; a section is hidden when its field is null or empty. Each field
     * is saved under its own TrackInfo key.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Inflated by onCreateDialog(2). onPrepareDialog and onSaveInstanceState look up the section
     * views and the scroll view inside it.
     */
    private View trackInfoView;
    /**
     * Item whose details are being fetched for dialog 3. It is saved as a Parcelable, so after
     * recreation the restored progress dialog starts the fetch again. It is cleared when the
     * result is shown or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running details loader, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    InfoLoader infoTask;
    /**
     * Scroll offset of the details dialog. onSaveInstanceState reads it and onPrepareDialog
     * applies it again; it is reset to 0 for each new track.
     */
    int infoScrollY;
    /**
     * URL of the last live stream whose page gave no TrackMetadata; isNewHtml uses it to skip
     * fetching that page again. Declared volatile, so a write on one thread is visible to reads on
     * another.
     */
    volatile String lastBadHtml;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Background colour given by onToolbarSwatchReady for the controls bar.
     */
    private int toolbarSwatch;
    /**
     * Rotation of the default display, read in onCreate; it stays -1 when no display is returned.
     */
    private int displayRotation;
    /**
     * Cancelled and cleared in onStop, so the loop in doInBackground stops at its next isCancelled
     * check.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Created in the constructor, so it posts to the thread that builds the activity, which is the
     * main thread. Dialog work from loader callbacks is posted through it so that it runs there.
     */
    private final Handler handler;

    /**
     * Each flag gates one context menu entry and its handler; all start true in the constructor.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;

    /**
     * Carry a set-as-sound request across the write-settings screen and the storage permission
     * dialog. pendingRequestCode is 1, 2 or 3 for ringtone, notification or alarm; both fields are
     * -1 when nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;

    /**
     * Created in the constructor because they refer back to this instance; bindService and
     * unbindService must get the same objects.
     */
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;

    /**
     * Sets every default that the field declarations leave out, and builds the service connections
     * and the blink and progress callbacks, all of which capture this instance.
     */
    public Audio522785() {
        super();
        this.toast = null;
        this.controlColor = 0xDFFFFFFF;
        this.indicatorColor = 0xDFFFFFFF;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.activityIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareActionEnabled = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayIndex = -1;
        // Runs once binding completes. It stores the service, refreshes the controls, ties the two
        // playlists together, then consumes any pending auto-play.
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // ServiceBinder exposes the service through serviceRef. If get() returns null, the
                // null checks below skip the playlist work.
                Audio522785.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Audio522785.this.serviceBound = true;
                // Refreshes the controls from the service's state before the playlists are
                // compared.
                Audio522785.this.updatePlayback();
                // A service that is already paused on this playlist makes the time label blink, as
                // a Paused broadcast would.
                if (Audio522785.this.audioService != null && Audio522785.this.isPlayingPlaylist()
                        && Audio522785.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    Audio522785.this.startBlinking();
                }
                // If the service holds a non-empty playlist that isSameAs this one, the activity
                // adopts the service's object, so both share one current index and state, and the
                // adapter is pointed at it. A service with a null or empty playlist receives this
                // activity's playlist. A service playing a different playlist keeps it.
                if (Audio522785.this.playlist != null && Audio522785.this.audioService != null) {
                    Playlist servicePlaylist = Audio522785.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio522785.this.playlist.isSameAs(servicePlaylist)) {
                            Audio522785.this.playlist = servicePlaylist;
                            Audio522785.this.audioService.startIndex = 0;
                            Audio522785.this.audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) Audio522785.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Audio522785.this.audioService.setPlaylist(Audio522785.this.playlist);
                        Audio522785.this.audioService.startIndex = 0;
                        Audio522785.this.audioService.setAutoStart(false);
                    }
                    // An explicit track from the launch intent wins over plain auto-play. Both are
                    // cleared so a later rebind does not start playback again. As in refreshList,
                    // playback starts only if the service is stopped, or paused on a different
                    // playlist. When playlist is still null, the flags stay set and refreshList
                    // consumes them once the playlist arrives.
                    AudioService service = Audio522785.this.audioService;
                    // && binds tighter than ||, so this reads "stopped, or paused on another
                    // playlist". A service paused on this same playlist is left paused.
                    boolean idle = service.isStopped() || service.isPaused() && !Audio522785.this.playlist.isSameAs(service.getPlaylist());
                    if (Audio522785.this.autoPlayIndex >= 0) {
                        if (idle) {
                            Audio522785.this.playTrack(Audio522785.this.autoPlayIndex);
                        }
                        Audio522785.this.autoPlayIndex = -1;
                        Audio522785.this.autoPlayOnStart = false;
                    } else if (Audio522785.this.autoPlayOnStart) {
                        if (idle) {
                            Audio522785.this.playTrack(0);
                        }
                        Audio522785.this.autoPlayOnStart = false;
                    }
                }
                // The indicators are redrawn from getShuffleMode and getRepeatMode, which prefer
                // the saved preferences over the playlist or service values.
                Audio522785.this.updateShuffleIndicator(Audio522785.this.getShuffleMode());
                Audio522785.this.updateRepeatIndicator(Audio522785.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the bound flag is cleared, so playTrack will bind again. serviceBinding
                // stays set, so onStop still releases the binding.
                Audio522785.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // Stores the cache service, makes audio_cache.dat its active cache file, then
                // merges this activity's own cache file into it.
                Audio522785.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio522785.this.cacheBound = true;
                AudioCacheService cacheService = Audio522785.this.audioCacheService;
                // With no cache loaded, the shared file is simply switched in. With another named
                // file loaded, that cache is stored with putCache and queued for saving before the
                // switch, so its entries are kept. With a loaded cache under an empty name,
                // switchCache gets true instead of false. Nothing changes when audio_cache.dat is
                // already current.
                if ("audio_cache.dat".length() > 0) {
                    if (cacheService.cache != null) {
                        if (!"audio_cache.dat".equals(cacheService.currentFile)) {
                            if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
                                cacheService.switchCache("audio_cache.dat", true);
                            } else {
                                AudioCacheService.putCache(cacheService.currentFile, cacheService.cache);
                                cacheService.enqueueSave(cacheService.currentFile);
                                cacheService.switchCache("audio_cache.dat", false);
                            }
                        }
                    } else {
                        cacheService.switchCache("audio_cache.dat", false);
                    }
                }
                AudioCacheService mergeService = Audio522785.this.audioCacheService;
                // Merge this activity's own cache file into the shared cache once
                if ("Audio522785_cache.dat".length() > 0 && !AudioCacheService.isNotFound(mergeService, "Audio522785_cache.dat")
                        && !"Audio522785_cache.dat".equals(mergeService.currentFile)) {
                    // The FILENAME and MERGE_AND_DELETE extras tell AudioCacheLoader which file to
                    // process and how. The loader is started through the cache service's own
                    // context.
                    Intent intent = new Intent(mergeService, AudioCacheLoader.class);
                    intent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME",
                            "Audio522785_cache.dat");
                    intent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", true);
                    mergeService.startService(intent);
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // onStop unbinds the cache connection only while cacheBound is true.
                Audio522785.this.cacheBound = false;
                Audio522785.this.audioCache = null;
            }
        };
        this.blinkTimer = new BlinkScheduler(new Runnable() {
            @Override
            public final void run() {
                // Each run flips the time label between VISIBLE and INVISIBLE. INVISIBLE keeps the
                // label's space, so the controls do not shift.
                if (Audio522785.this.currentTimeView != null) {
                    if (Audio522785.this.blinkVisible) {
                        Audio522785.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio522785.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio522785.this.blinkVisible = !Audio522785.this.blinkVisible;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                Audio522785 activity = Audio522785.this;
                if (activity.audioService != null) {
                    if (activity.seekBar != null) {
                        int position = activity.audioService.getPosition();

                        // A position of -1 means the service has none; the label then shows 0:00.
                        if (position != -1) {
                            activity.seekBar.setProgress(position);
                            activity.setCurrentTimeText(TimeFormat.format(position));
                        } else {
                            activity.seekBar.setProgress(position);
                            activity.setCurrentTimeText("0:00");
                        }

                        if (activity.audioService.isPlaying()) {
                            activity.seekBar.postDelayed(activity.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Prepares a freshly loaded or expanded playlist before the service receives it, carrying over
     * the track the service is on and its playback state. It returns early when no service is
     * bound or nothing was loaded.
     */
    private void applyPlaylistLoadedState(final Playlist loaded) {
        if (this.audioService == null || loaded == null) {
            return;
        }

        // When the service holds no playlist there is nothing to carry over, and loaded is simply
        // handed to the service at the end.
        final Playlist current = this.audioService.getPlaylist();

        if (current != null) {
            Playlist.ensureLoaded();

            // same stays true when this activity's playlist is the very object the service holds,
            // or equals it in every listed field. A null own counts as different.
            Playlist own = this.playlist;
            boolean same = true;
            if (own != current) {
                if (own instanceof Playlist) {
                    Playlist other = (Playlist) own;
                    if (!ObjectUtil.areEqual(current.expandPolicy, other.expandPolicy) || !ObjectUtil.areEqual(current.playlistId, other.playlistId)
                            || !ObjectUtil.areEqual(current.sourceKey, other.sourceKey) || !ObjectUtil.areEqual(current.audioFolder, other.audioFolder)
                            || !ObjectUtil.areEqual(current.shuffleMode, other.shuffleMode) || !ObjectUtil.areEqual(current.sourceType, other.sourceType)
                            || !ObjectUtil.areEqual(current.repeatMode, other.repeatMode) || !ObjectUtil.areEqual(current.currentIndex, other.currentIndex)
                            || !ObjectUtil.areEqual(current.items, other.items) || !ObjectUtil.areEqual(current.originalItems, other.originalItems)) {
                        same = false;
                    }
                } else {
                    same = false;
                }
            }

            // The current track is searched for only when the activity's playlist has drifted from
            // the service's. If the service's playlist is not the same list as loaded, the method
            // returns and the service keeps its own playlist.
            if (!same) {
                if (!current.isSameAs(loaded)) {
                    return;
                }
                // The index is found in three steps. It keeps the service's current index if
                // loaded has the same track there; otherwise it searches loaded for an item equal
                // to the service's current item; otherwise it searches by URL, ignoring case. For
                // example, if the service is on index 4 but loaded holds that track at 2, the
                // equals search yields 2. A track that differs only as a.mp3 against A.MP3 is
                // found by the URL search.
                int index = current.getCurrentIndex();
                found: {
                    if (index == -1 || !AudioItem.isSameTrack(loaded.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            byItem: {
                                if (loaded.items != null && currentItem != null) {
                                    int size = loaded.items.size();
                                    for (index = 0; index < size; index++) {
                                        if (currentItem.equals(loaded.items.get(index))) {
                                            // Leaving byItem this way skips the reset to -1, so
                                            // index keeps the match.
                                            break byItem;
                                        }
                                    }
                                }
                                index = -1;
                            }
                            // Fall back to matching by URL
                            if (index == -1) {
                                String url = currentItem.url;
                                if (loaded.items != null && url != null) {
                                    int size = loaded.items.size();
                                    for (index = 0; index < size; index++) {
                                        if (url.equalsIgnoreCase(loaded.items.get(index).url)) {
                                            // Leaving the outer block keeps the URL match and
                                            // skips the remaining resets.
                                            break found;
                                        }
                                    }
                                    index = -1;
                                } else {
                                    index = -1;
                                }
                            }
                        } else {
                            index = -1;
                        }
                    }
                }

                // A failed search leaves -1, which isValidIndex rejects, so loaded keeps its own
                // current index.
                if (loaded.isValidIndex(index)) {
                    loaded.setCurrentIndex(index);
                }
            }

            // Copied whether or not the playlists matched, so the list shows the service's play,
            // pause or stop state as soon as the service adopts loaded.
            loaded.playbackState = this.audioService.getPlaybackState();
        }

        // startIndex is reset to 0 here, as everywhere else a playlist is handed to the service.
        this.audioService.setPlaylist(loaded);
        this.audioService.startIndex = 0;
    }

    /**
     * Writing system settings needs a runtime grant only from Android 6.0 (API 23). Earlier
     * versions grant it at install, so this returns true there.
     */
    private boolean canWriteSettings() {
        boolean settingsAllowed;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            settingsAllowed = Settings.System.canWrite(this);
        } else {
            settingsAllowed = true;
        }
        return settingsAllowed;
    }

    /**
     * Applies the control colours. A color of -1 means take the primary colour of the toolbar
     * theme; if that theme attribute resolves to 0, controlColor keeps its previous value, which
     * starts as the white default. Any other value is used directly. onCreate calls it with -1 and
     * onToolbarSwatchReady with the swatch colour.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int theme = ThemeUtil.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (theme != 0) {
                color = ThemeUtil.getPrimaryColor(ThemeUtil.loadTheme(this, theme));
                controlColor = color;
            }
        } else {
            controlColor = color;
        }
        // indicatorColor starts equal to controlColor. It is replaced by a theme contrast colour
        // when a toolbar theme exists, so off indicators are drawn in a colour derived from both.
        indicatorColor = controlColor;

        int theme = ThemeUtil.resolveThemeAttr(this, R.attr.toolbar_theme);

        if (theme != 0) {
            indicatorColor = ThemeUtil.getContrastColor(ThemeUtil.loadTheme(this, theme), controlColor);
        }

        // Each view is looked up and tinted only if it exists, since the controls stub may not
        // have inflated. SRC_IN paints the colour only where the icon is opaque, so the icon keeps
        // its shape.
        ImageView play = findViewById(R.id.play);

        if (play != null) {
            play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);

        if (pause != null) {
            pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(controlColor);
        }

        TextView timeCurrent = findViewById(R.id.time_current);

        if (timeCurrent != null) {
            timeCurrent.setTextColor(controlColor);
        }

        ImageView previous = findViewById(R.id.prev);

        if (previous != null) {
            previous.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);

        if (next != null) {
            next.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators get indicatorColor here; updateShuffleIndicator and updateRepeatIndicator
        // switch an active one to controlColor.
        ImageView shuffle = findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = findViewById(R.id.time_total);

        if (timeTotal != null) {
            timeTotal.setTextColor(controlColor);
        }
    }

    /**
     * Second step of setting a sound, after write-settings access. It stores the request and then
     * acts on the storage permission. If the permission is granted, it calls setAudioAs at once
     * and clears the pending fields. If the system advises a rationale, it shows a confirm dialog
     * first. Otherwise it asks directly. The answer arrives in onRequestPermissionsResult, which
     * reads pendingTrackIndex.
     */
    private void setAsSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The stored pendingRequestCode becomes the permission request code,
                            // which onRequestPermissionsResult maps back to a sound type.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio522785.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio522785.this.pendingRequestCode);
                                return;
                            }
                            // Any other button also abandons the request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                Audio522785.this.pendingRequestCode = -1;
                                Audio522785.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio522785.this.pendingRequestCode = -1;
                        Audio522785.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // requestCode doubles as the permission request code, so onRequestPermissionsResult
            // can map 1, 2 or 3 back to a sound type.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Maps the request code to a RingtoneManager type. Any other code does nothing, but the
        // pending fields are still cleared.
        switch (requestCode) {
            case 1: {
                setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load Audio522785_playlist.json. maxAge is in
     * milliseconds: 86400000 is 24 × 60 × 60 × 1000, one day. PlaylistManagerReceiver handles the
     * outcome, which comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.Audio522785.PlaylistManager.action.LOAD", null, this, Audio522785_PlaylistManager.class);

        intent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME", "Audio522785_playlist.json");

        intent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows the details dialog once a metadata lookup has finished, with or without a result. The
     * loader fields are cleared first, so a cancel no longer targets a finished task. The dialog
     * work is posted to the handler so that it runs on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String description = "";
                    // removeDialog discards the progress dialog instead of hiding it, so a later
                    // showDialog(3) builds it again and onPrepareDialog starts a new lookup.
                    Audio522785.this.removeDialog(3);
                    // TrackMetadata.empty() is compared by reference and marks a lookup that found
                    // nothing. With real metadata, the title becomes the item title, followed by
                    // two line breaks and the stream description when one is present. The status
                    // block lists, one per line, the online state, current listeners against the
                    // limit, peak, maximum and bitrate.
                    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                        String newline = System.getProperty("line.separator");
                        Audio522785.this.infoTitle = (metadata.getDescription().length() <= 0) ? item.title : (item.title + newline + newline + metadata.getDescription());
                        description = Audio522785.this.getString((metadata.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newline + Audio522785.this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.listenerLimit)) +
                                newline + Audio522785.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) +
                                newline + Audio522785.this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) +
                                newline + Audio522785.this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
                    } else {
                        Audio522785.this.infoTitle = item.title;
                    }

                    // Fields without data are set to empty strings, which onPrepareDialog hides.
                    Audio522785.this.infoShoutcast = description;
                    Audio522785.this.infoArtist = "";
                    Audio522785.this.infoAlbum = "";
                    Audio522785.this.infoYear = "";
                    Audio522785.this.infoDescription = item.description;
                    Audio522785.this.infoScrollY = 0;
                    Audio522785.this.showingTrackInfo = true;
                    Audio522785.this.showDialog(2);
                    Audio522785.this.isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it with controlColor. SEQUENTIAL and any other mode
     * reset the shuffle icon and tint it with indicatorColor. Returns silently when the controls
     * are missing.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);

        if (button == null) {
            return;
        }

        switch (mode) {
            case SEQUENTIAL: {
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            case SHUFFLE: {
                button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            default: {
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
    }

    /**
     * Applies a shuffle mode, in order, to this activity's playlist, to the service's playlist, to
     * the indicator and to the saved PLAYLIST_MODE preference. Turning shuffle on reorders this
     * playlist first, so its originalItems can be reused below. A null or empty message shows no
     * toast, which is what the options menu passes.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean copiedOrder = false;

                // Reuse this activity's shuffled order when it fits the service's playlist
                if (this.playlist != null && this.playlist.originalItems != null && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || this.playlist.originalItems.size() == servicePlaylist.items.size())) {
                    // A new ArrayList copies the element list, so the two playlists do not share
                    // one list object.
                    servicePlaylist.originalItems = new ArrayList<>(this.playlist.originalItems);
                    copiedOrder = true;
                }

                if (!copiedOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getAppPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                // Saved by enum name; getSavedShuffleMode reads it back with valueOf. commit
                // writes synchronously.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

    private void setTotalTimeText(String totalText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalText);
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise refreshSpinning
     * records the request and onCreateOptionsMenu starts the animation later; once the item
     * exists, the flag ends as false.
     */
    private void startRefreshAnimation() {
        boolean spinLater = false;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        } else {
            spinLater = true;
        }
        refreshSpinning = spinLater;
    }

    /**
     * Collapses the refresh item if present and drops any deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Plays one track from this activity's playlist. The item is taken from the adapter, so
     * nothing plays before the adapter exists, for an index the adapter has no item for, or while
     * no service is bound. The service gets this playlist and a play action carrying TRACK_INDEX,
     * and the connection is bound if it is not already.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null) {
            if (null != audioService) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached view makes updatePlayback take the title from the service,
                // because its check treats a null view like an unknown title.
                trackTitleView = null;

                // serviceBinding stops onStart from binding a second time, and
                // onServiceConnected refreshes the UI once the link is up.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayback();
                }
            }
        }
    }

    private void setCurrentTimeText(String str) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(str);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the ringtone, notification and alarm types are valid. Anything else throws
     * IllegalArgumentException, so callers must pass a type already mapped from a request code.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        }

        return getString(name);
    }

    /**
     * statusText is stored before the view lookup, so the text survives in saved state even when
     * the title view does not exist.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by which. The cancel listener
     * covers back or a tap outside, where no button fires.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clicker, DialogInterface.OnCancelListener canceler) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clicker).setNegativeButton(android.R.string.cancel, clicker).setOnCancelListener(canceler).create().show();
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save
     * it. The playlist built here has no tracks: it carries the key, the expand policy, the
     * current modes and the class name, and it is placed in the manager's loaded slot before the
     * EXPAND intent starts. The result arrives as PLAYLIST_EXPANDED, which stops the refresh
     * animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.Audio522785.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio522785_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.key = "Audio522785/playlist_0";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.className = this.getClass().getName();
        Audio522785_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio522785_track_files);
        intent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio522785_track_titles);
        intent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio522785_track_descriptions);
        intent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio522785_track_types);
        intent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME", "Audio522785_playlist.json");
        intent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Points the list at the current playlist, restores the scroll position, then consumes any
     * pending auto-play. Auto-play needs both the playlist and the service; if either is missing,
     * the flags stay set for onServiceConnected. An explicit autoPlayIndex wins, and both flags
     * are cleared after it is used.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once, with this activity as its listeners; later calls only
            // swap the playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Same idle rule as in onServiceConnected: play only when stopped, or when paused
                // on another playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                if (!autoPlayOnStart) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * A fixed file name in private mode, not derived from this class. The list position uses
     * getPreferences instead, which is per activity class.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Tries the saved preference first, then this playlist, then the service, then OFF. Because
     * getSavedRepeatMode supplies OFF when the key is absent, the fallbacks apply only if
     * getSharedPreferences returns null. A stored name that is not a RepeatMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the last fallback; a fresh install reads
     * SEQUENTIAL from the preference default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getAppPreferences();

        if (preferences != null) {
            return Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            return null;
        }
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            return Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Scrolls to the first fully visible row stored by saveListPosition, or to row 0 when none was
     * stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * in an empty list, so 0 is saved instead. The playlist's playback state name and current
     * index are stored in the same per-activity preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {

            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks the seek bar up again if needed, because onStop clears the cached reference.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True only when a service is bound and its playlist isSameAs this one. The receivers, the
     * controls and seeking all check it, so another playlist's events do not change this screen.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlaying = false;
        if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist())) {
            isPlaying = true;
        }
        return isPlaying;
    }

    /**
     * A missing TelephonyManager is treated as a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasPhone = true;

        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }

        return hasPhone;
    }

    /**
     * Posts the blink task after the scheduler's interval unless it is already running, so
     * repeated Paused broadcasts do not stack callbacks.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            BlinkScheduler timer = blinkTimer;
            if (!timer.running) {
                timer.handler.postDelayed(timer.task, timer.interval);
                timer.running = true;
            }
        }
    }

    /**
     * Stops the blinking and forces the label visible, so it is not left hidden partway through a
     * cycle.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Static helper for CacheSyncTask. It returns false when the cache service is not bound or the
     * name is null or empty; otherwise it returns whether a file exists at the service's item
     * path.
     */
    private static boolean cachedFileExists(Audio522785 activity, String fileName) {
        return activity.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(activity.audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * True for a URL other than the last one whose page yielded no TrackMetadata; a null URL gives
     * false.
     */
    private boolean isNewHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Only writable external storage counts. Read-only storage fails this check, unlike the check
     * in CacheSyncTask.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * First step of setting a sound on API 23 and later when write-settings access is missing. The
     * request is stored, and the positive button opens the system screen for this package with
     * request code 50; onActivityResult checks the grant and continues. Negative or cancel drops
     * the request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.Mimedex.Sounds.Notification.Effects.Music.Ringtones"));
                        Audio522785.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        Audio522785.this.pendingRequestCode = -1;
                        Audio522785.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio522785.this.pendingRequestCode = -1;
                Audio522785.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Refusal order: no writable storage, no playlist, invalid index, live stream, ringtone on a
     * device without telephony. Only then is the work handed to SetRingtoneService with the item,
     * the playlist's audio folder and the type.
     */
    private void setAudioAs(int index, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem;

                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                } else {
                    audioItem = null;
                }

                if (audioItem != null) {
                    // Live streams cannot be saved as a sound. getRingtoneTypeName puts the type's
                    // name into the message.
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, this playlist's audio folder and the RingtoneManager type are all
                    // the service receives. SetRingtoneReceiver listens for its RINGTONE_SET and
                    // ERROR broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                    intent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeAndTitleFromService() {
    }

    /**
     * Applies a repeat mode, in order, to the service, this playlist, the indicator and the saved
     * REPEAT_MODE preference. Unlike shuffle, the service gets the mode through its own setter
     * rather than through its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                this.showToast(toastMessage);
            }
        }
    }

    /**
     * One Toast is reused, so quick toggles replace its text instead of queuing several toasts.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Builds the share text for an item. Details in brackets follow the title in the order artist,
     * album, year, skipping empty ones: title Song with artist Band and album Live gives Song
     * (Band, Live), and with only year Y it gives Song (Y). A shareable item adds a space and its
     * URL. Without a title, the URL alone is used. The result is wrapped in the listening_to
     * string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Pause shows only when playing and the service's playlist is this one. The two buttons swap
     * between GONE and VISIBLE.
     */
    private void updatePlayControls(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Synchronises the seek bar, times, title and buttons with the service. The seek bar is looked
     * up again each time because onStop drops it. The controls are active only while the service
     * plays this playlist; otherwise everything resets to 0:00 and no_track, and the list is
     * redrawn.
     */
    private void updatePlayback() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                // Before the player is prepared no duration is known, so only the position resets.
                // A position or duration of -1 shows as 0:00.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    // Restarts the once-per-second progress loop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every call and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // fromUser filters out the setProgress calls made by the progress loop and
                        // by broadcasts, so only drags seek. When the service plays another
                        // playlist, the label follows the drag but nothing seeks.
                        if (fromUser && Audio522785.this.audioService != null) {
                            if (Audio522785.this.isPlayingPlaylist()) {
                                Audio522785.this.audioService.seekTo(progress);
                            }
                            Audio522785.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayControls(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayControls(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is placed in the manager's loaded slot before the SAVE intent, because the
     * intent carries only the file name.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.Audio522785.PlaylistManager.action.SAVE", null, this, Audio522785_PlaylistManager.class);
        intent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME", "Audio522785_playlist.json");
        Audio522785_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * OFF and any unknown mode show the repeat icon in indicatorColor. ONE_TRACK shows the
     * repeat-one icon in controlColor. ALL_TRACKS shows the repeat icon in controlColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat == null) {
            return;
        }

        switch (mode) {
            case OFF: {
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorRepeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            case ONE_TRACK: {
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicatorRepeat.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            case ALL_TRACKS: {
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorRepeat.setColorFilter(ThemeUtil.resolveColor(this, R.attr.colorPrimary));
                indicatorRepeat.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            default: {
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorRepeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio522785_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent lookup uses the same class list that onCreate searches for activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isAvailable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (null != audioService) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int currentIndex = 0;
                    if (playlist != null)
                        currentIndex = playlist.getCurrentIndex();

                    intent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (null != audioService) {
                    Intent startServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startServiceIntent);
                }
            } else if (id == R.id.stop) {
                if (null != audioService) {
                    Intent startServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startServiceIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent startServiceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(startServiceIntent);
                } else if (null != playlist) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent startServiceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(startServiceIntent);
                } else if (null != playlist) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    // pendingItem is the input for dialog 3, whose onPrepareDialog starts the
                    // lookup.
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1: {
                if (ringtoneMenuEnabled) {
                    // Each sound type first needs write-settings access, then storage permission
                    // inside setAsSoundWithPermission.
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(1, itemId);
                }
                break;
            }
            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(2, itemId);
                }
                break;
            }
            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(3, itemId);
                }
                break;
            }
            case 4: {
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String description = describeItem(audioItem);
                            // An empty description falls back to the listening_to string with this
                            // screen's title, found through activityIndex.
                            String text = description.length() == 0
                                    ? getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex)) : description;

                            sendIntent = new Intent("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            case 11: {
                // Download the track and start playing it once downloaded
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        // Separate request codes from RequestCodes.next keep the play and load
                        // PendingIntents distinct, since Android treats PendingIntents with equal
                        // intents and equal codes as one, and extras do not count toward that
                        // equality. The play intent carries the playlist id, the manager prefix,
                        // the title and a PendingIntent that reloads this playlist file.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                        }
                        playIntent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio522785_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio522785_PlaylistManager.createLoadIntent(this, "Audio522785_playlist.json");
                        playIntent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // With the cache service bound, the download is queued directly; otherwise
                        // a DOWNLOAD intent with the AUTOPLAY extras starts it.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Queued only for downloadable, non-live items; AUTOPLAY false means download
                    // without playing.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        if (audioCacheService == null) {
                            Intent startServiceIntent = new Intent("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startServiceIntent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", audioItem.url);
                            startServiceIntent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
                            startService(startServiceIntent);
                        } else {
                            audioCacheService.downloadIfAbsent(audioItem.url);
                        }
                    }
                }
                break;
            }
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        AudioCacheService cacheService = this.audioCacheService;
                        String url = audioItem.url;
                        // Only a QUEUED or DOWNLOADING entry gets a CANCEL sent to the file
                        // downloader, stamped with the current time and the active cache file
                        // name.
                        if (cacheService.cache != null && url != null && url.length() > 0) {
                            CacheItem.CacheItemStatus status = cacheService.cache.getStatus(url);
                            if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", url);
                                cancelIntent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            }
            case 14:
            case 15: {
                this.playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause and stop act only when the service plays this playlist and isPlayable
                // accepts the item.
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    // Resets a track's resume point. While the service plays this playlist and
                    // accepts the item, it also seeks to 0; otherwise only the stored progress for
                    // the item key is cleared. The list is redrawn when anything changed.
                    boolean needsRefresh = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemKey(itemId), 0);
                        }
                        needsRefresh = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getItemKey(itemId), 0);
                        needsRefresh = true;
                    }

                    if (needsRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Deletes the cached file directly when the cache service is bound,
                        // otherwise through a DELETE intent.
                        if (this.audioCacheService == null) {
                            Intent startServiceIntent = new Intent("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            startServiceIntent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", audioItem.url);
                            startService(startServiceIntent);
                        }
                        else {
                            this.audioCacheService.deleteFile(audioItem.url);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio522785_activity_title);
        ViewStub controls = findViewById(R.id.music_controls);

        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps the id of its own root.
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

        if (null == playButton) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Finds this class in activity_000_classes, whose entries are relative to the package. For
        // example, "com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.Audio522785" matches the
        // entry "Audio522785". The index stays -1 if the class is not listed, and is used for the
        // share fallback title.
        if (activityIndex == -1) {
            String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String packagePrefix = this.getPackageName() + ".";

            activityIndex = -1;
            int length = activityClasses.length;
            for (int i = 0; i < length; i++) {
                String activityName = activityClasses[i];
                if (className.equals(packagePrefix + activityName)) {
                    activityIndex = i;
                    break;
                }
            }
        }

        // gettingTrackInfo also becomes true when a details lookup was in progress, so either
        // dialog state makes the playlist load below ignore the file's age.
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // Keys must match those written in onSaveInstanceState, including LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        boolean fromNotification;
        Intent intent = getIntent();
        if (null != intent) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Recreation, such as a rotation, has saved state, so it never auto-plays again; a launch
        // from the notification does not auto-play either.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // A running manager job broadcasts its own result, so nothing new is started then; only
        // the refresh flags are restored, and the spinner resumes if the job is expanding.
        // Otherwise a saved playlist is loaded in the background and the list fills on
        // PLAYLIST_LOADED, or the playlist is built right away from the four track resource
        // arrays.
        if (!Audio522785_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasSavedPlaylist(this);
            if (playlistExpandable) {
                needsRefresh = true;
                // Reload unconditionally while track info is shown, otherwise only when older than a day
                startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Audio522785/playlist_0";
                playlistExpander.sourceType = Playlist.PlaylistExpander.ExpanderState.ARRAYS;
                Resources resources = this.getResources();
                playlistExpander.addTracks(resources.getStringArray(R.array.Audio522785_track_files), resources.getStringArray(R.array.Audio522785_track_titles), resources.getStringArray(R.array.Audio522785_track_descriptions), resources.getStringArray(R.array.Audio522785_track_types));
                playlistExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.className = this.getClass().getName();
                playlist = playlistExpander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasSavedPlaylist(this);
                needsRefresh = playlistExpandable;
            }
            if (Audio522785_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads ads into the content ad layout; onDelayedAdLoad repeats this.
        AdLoader.load(this, findViewById(R.id.contentAdLayout));

        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }

        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio522785.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio522785.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio522785.this.infoTask != null) {
                            Audio522785.this.infoTask.cancel(true);
                            Audio522785.this.infoTask = null;
                            Audio522785.this.pendingItem = null;
                            Audio522785.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            final MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needsRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                // Share text comes from the service when it is prepared: its title unless that is
                // no_track, plus a space and the current URL for a shareable item. Otherwise it
                // comes from this playlist's current item via describeItem, and failing both, from
                // the screen title. For title Song and URL u, the text is listening_to(Song), then
                // a space, then u.
                String description = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String title = this.audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        description = this.getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (description.length() > 0) {
                            description += " ";
                        }

                        description += audioItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    description = this.describeItem(this.playlist.getCurrentItem());
                }

                if (description.length() == 0) {
                    description = this.getString(R.string.listening_to, ActivityTitles.getTitle(this, this.activityIndex));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", description);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (null != this.audioService) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title;
                    if (this.infoTitle != null && this.infoTitle.length() > 0) {
                        title = this.infoTitle;
                    } else {
                        title = this.getString(R.string.track_has_no_title);
                    }

                    titleText.setText(title);
                }

                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream status and description follow the same show-or-hide
                // pattern.
                if (this.infoArtist != null && this.infoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.infoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.infoAlbum != null && this.infoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.infoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.infoYear != null && this.infoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.infoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.infoShoutcast != null && this.infoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.infoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.infoDescription != null && this.infoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the new text is laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio522785.this.infoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if (id == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams have their page parsed by HtmlInfoTask, unless that URL failed
                // before. Any result other than TrackMetadata records the URL in lastBadHtml and
                // shows the basic details.
                if (item.source.isLive()) {
                    if (this.isNewHtml(item.url)) {
                        this.pendingItem = item;
                        final InfoLoader.Listener htmlListener = new InfoLoader.Listener() {
                            @Override
                            public final void onInfoLoaded(final Object result) {
                                if (result instanceof TrackMetadata) {
                                    Audio522785.this.showTrackInfo(item, (TrackMetadata) result);
                                } else {
                                    Audio522785.this.lastBadHtml = item.url;
                                    Audio522785.this.showTrackInfo(item, TrackMetadata.empty());
                                }
                            }
                        };
                        HtmlInfoTask htmlTask = new HtmlInfoTask(htmlListener);
                        this.infoTask = htmlTask;
                        htmlTask.execute(new String[]{item.url});
                        return;
                    }
                    this.showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                this.pendingItem = item;
                // Shared by the asset and resolve tasks. It builds the details from the item, plus
                // artist, album and year when the result is AudioMetadata, then swaps dialog 3 for
                // dialog 2 on the main thread.
                final InfoLoader.Listener fileListener = new InfoLoader.Listener() {
                    @Override
                    public final void onInfoLoaded(final Object result) {
                        if (Audio522785.this.handler != null) {
                            Audio522785.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio522785.this.removeDialog(3);
                                    Audio522785.this.infoTitle = item.title;
                                    Audio522785.this.infoArtist = "";
                                    Audio522785.this.infoAlbum = "";
                                    Audio522785.this.infoYear = "";
                                    if (result instanceof AudioMetadata) {
                                        AudioMetadata metadata = (AudioMetadata) result;
                                        Audio522785.this.infoArtist = metadata.artist;
                                        Audio522785.this.infoAlbum = metadata.album;
                                        Audio522785.this.infoYear = metadata.year;
                                    }
                                    Audio522785.this.infoShoutcast = "";
                                    Audio522785.this.infoDescription = item.description;
                                    Audio522785.this.infoScrollY = 0;
                                    Audio522785.this.showingTrackInfo = true;
                                    Audio522785.this.infoTask = null;
                                    Audio522785.this.pendingItem = null;
                                    Audio522785.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Bundled tracks are opened from assets at folder/url, or at url alone when the
                // playlist has no folder. If opening fails, the dialog still shows the basic item
                // details.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                    this.infoTask = assetTask;
                    try {
                        String url = item.url;
                        // The playlist can still be loading when Android restores this dialog
                        String folder = this.playlist != null ? this.playlist.audioFolder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio522785.this.showTrackInfo(item, TrackMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                ResolveInfoTask resolveTask = new ResolveInfoTask(fileListener);
                this.infoTask = resolveTask;
                resolveTask.execute(new String[]{item.url});
                return;
            }
            // With no pending item there is nothing to load. The removal is posted so that it runs
            // after the current showDialog(3) call returns.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio522785.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                final MenuItem shuffleChoice = shuffleMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem repeatChoice = repeatMenu.findItem(itemId);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from setAsSoundWithPermission and map to the ringtone, notification and
     * alarm types. The pending fields are cleared after any outcome, including denial.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // pendingTrackIndex, stored before the request, names the track; the callback itself
        // carries only the code.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAudioAs(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAudioAs(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAudioAs(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (!this.playlistExpandable) {
            return;
        }
        AdLoader.refresh();
        final PlaylistStatus status = Audio522785_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
        }
        else if (status == PlaylistStatus.SAVED) {
            this.startPlaylistLoad(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.infoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.infoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.infoTitle);
        bundle.putString("TrackInfoAlbum", this.infoAlbum);
        bundle.putString("TrackInfoArtist", this.infoArtist);
        bundle.putString("TrackInfoYear", this.infoYear);
        bundle.putString("TrackInfoShoutcast", this.infoShoutcast);
        bundle.putString("TrackInfoDescription", this.infoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", this.needsRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binding is skipped when already bound or in progress.
     */
    @Override
    public void onStart() {
        // playerType is refreshed on each start. Both services are bound together, and only when
        // the audio service is neither bound nor binding, so repeated starts do not bind twice.
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered with LocalBroadcastManager, so only broadcasts sent within
        // this app's process reach it.
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.Audio522785.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.Audio522785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.Audio522785.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.Audio522785.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.Audio522785.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        // onServiceConnected calls updatePlayback again once the service is bound.
        this.updatePlayback();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio522785_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(final int swatch, final int color) {
        if (swatch != -1) {
            this.toolbarSwatch = swatch;
            final LinearLayout linearLayout = this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarSwatch);
            }
        }
        this.applyThemeColors(color);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives playlist manager results. LOADED and EXPANDED replace this playlist with the
     * manager's loaded one, reapply the saved modes, merge it with the service and refresh the
     * list; LOADED also saves the file and refreshes playback. NOT_LOADED falls back to expanding
     * from the arrays. ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.Audio522785.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced, so it asks whether the service followed
                // the old playlist or had none; only then is the new playlist handed to the
                // service below.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Audio522785.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio522785.this.getShuffleMode();
                Playlist loadedPlaylist = Audio522785_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // A loaded playlist in SHUFFLE mode is shuffled before the service sees it.
                    if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                        playlist.shuffle();
                    }
                    applyPlaylistLoadedState(playlist);
                    refreshList();
                    updateShuffleIndicator(Audio522785.this.getShuffleMode());
                    updateRepeatIndicator(Audio522785.this.getRepeatMode());
                    // Saving right after loading writes the playlist with the modes just applied.
                    savePlaylistFile();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayback();
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.Audio522785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.Audio522785.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Audio522785.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio522785.this.getShuffleMode();
                Playlist newPlaylist = Audio522785_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                        playlist.shuffle();
                    }
                    applyPlaylistLoadedState(playlist);
                    refreshList();
                    updateShuffleIndicator(Audio522785.this.getShuffleMode());
                    updateRepeatIndicator(Audio522785.this.getRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            if (!"com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.Audio522785.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.Audio522785.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to service broadcasts only while the service plays this playlist. State changes
     * update the title, buttons, progress and blinking, then redraw the list. Position changes
     * move the bar, and now-playing text or an error message replaces the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            String newText;

            action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.STATE");
                intent.getIntExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
                // A missing STATE extra makes valueOf throw NullPointerException.
                switch (AudioService.PlaybackState.valueOf(newState)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped blanks the title unless it already shows no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayControls(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayback();
                        updatePlayControls(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayControls(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            }
            if ("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                newText = intent.getStringExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track. While the service is stopped and a title
                // is already shown, new text is replaced by an empty string.
                if (newText != null && newText.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newText = "";
                    }
                } else {
                    newText = getString(R.string.no_track);
                }
                setTrackTitle(newText);
                return;
            }
            // Only ERROR changes anything here: its message replaces the title when present.
            if (!"com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED".equals(action)
                    && "com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR".equals(action)) {
                newText = intent.getStringExtra("com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
                if (newText != null) {
                    setTrackTitle(newText);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache entry of every playlist track with the files on
     * storage and with what the service plays, and returns whether any entry changed. The activity
     * field must be set before execute. isCancelled is checked for each track, so the cancel in
     * onStop ends the loop early. onPostExecute redraws the list on the main thread only when
     * something changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio522785 activity;

        @Override
        protected final Object doInBackground(Object[] items) {
            Playlist playlist = activity.playlist;
            boolean updated = false;
            if (playlist != null && activity.audioCacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // Read-only storage counts here, since checking that a file exists needs no write
                // access.
                boolean storageMounted = "mounted".equals(storageState) || "mounted_ro".equals(storageState);
                boolean downloadAllowed = DownloadConditions.areMet();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When the service is on another playlist, no row is current: the conditions
                    // below also require playingThisPlaylist, so the placeholder item never
                    // matches.
                    if (playingThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int audioItemCount = activity.playlist.size();
                    for (int i = 0; i < audioItemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioItemUrl = audioItem.url;
                            boolean isCurrent;
                            if (currentItem != null && audioItem.url != null && currentItem.url != null) {
                                // URLs match after normalizeUrl, ignoring case.
                                isCurrent = AudioItem.normalizeUrl(audioItem.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));
                            } else {
                                isCurrent = false;
                            }
                            if (activity.audioCacheService.isItemCached(audioItemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioItemUrl);
                                // A flagged entry whose file has vanished, or whose storage is not
                                // mounted, loses the flag. An unflagged DOWNLOADED entry gains the
                                // flag if its file exists; otherwise its status falls back to
                                // NONE.
                                if (cacheItem.flagged) {
                                    if (!(storageMounted && cachedFileExists(activity, cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(audioItemUrl, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (storageMounted && cachedFileExists(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(audioItemUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(audioItemUrl, CacheItem.CacheItemStatus.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheItemStatus status = cacheItem.status;
                                // Queued entries are retried when DownloadConditions allow it. A
                                // PLAYING or STREAMING entry that is not the service's current
                                // track becomes STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        activity.audioCacheService.downloadIfAbsent(audioItem.url);
                                    }
                                } else if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(audioItemUrl, CacheItem.CacheItemStatus.STOPPED);
                                    updated = true;
                                }
                            }
                            // Mirror the service's state onto the current track
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheItemStatus newStatus;
                                // Playing maps to STREAMING or PLAYING, and paused maps to PAUSED.
                                // A stopped service leaves the status as it is, through the
                                // continue.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheItemStatus.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheItemStatus.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheItemStatus.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(audioItemUrl, newStatus);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run.
                    int audioItemCount = activity.playlist.size();
                    for (int i = 0; i < audioItemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioItemUrl = audioItem.url;
                            if (activity.audioCacheService.isItemCached(audioItemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioItemUrl);
                                if (cacheItem.flagged) {
                                    if (storageMounted && cachedFileExists(activity, cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(audioItemUrl, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageMounted && cachedFileExists(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(audioItemUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(audioItemUrl, CacheItem.CacheItemStatus.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            // The boolean from doInBackground arrives boxed as a Boolean.
            Boolean updated = (Boolean) object;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
