/*
 * Robolectric tests of the Audio522785_PlaylistManager service and of how the screen loads,
 * expands and saves its playlist file. setUp listens for the five playlist result actions and
 * records each one in heard as a short tag, the action name plus any status, so tests can compare
 * whole sequences such as NOT_LOADED STALE, EXPANDED, SAVED. writeFile saves a three-track
 * playlist whose titles differ from the resource arrays and can backdate it, which lets rows()
 * show whether the screen used the file or the arrays. Later tests send LOAD, EXPAND and CANCEL
 * intents straight to the manager and check both the broadcasts and the status that readStatus
 * returns.
 */
package com.Mimedex.Sounds.Notification.Effects.Music.Ringtones;

import static com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.Audio522785_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The same file name the screen reads at launch.
     */
    private static final String FILE = "Audio522785_playlist.json";
    /**
     * Titles that differ from the resource arrays, so the rows show which source filled the list.
     */
    private static final List<String> SAVED = Arrays.asList("Saved low", "Saved radio", "Saved high");
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    private Host host;
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        host = new Host();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{ACTION_PLAYLIST_LOADED, ACTION_PLAYLIST_NOT_LOADED,
                ACTION_PLAYLIST_EXPANDED, ACTION_PLAYLIST_SAVED, ACTION_PLAYLIST_ERROR}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA_STATUS);
                // The greedy ".*\." removes everything up to the last dot, then an optional
                // PLAYLIST_ prefix; for example, an action ending in ".PLAYLIST_NOT_LOADED" with
                // status STALE becomes "NOT_LOADED STALE".
                heard.add(intent.getAction().replaceAll(".*\\.(PLAYLIST_)?", "") + (status == null ? "" : " " + status));
            }
        }, filter);
    }

    /** Writes the screen's playlist file: an asset, a live stream and an asset, age millis old. */
    private Playlist.PlaylistLoader writeFile(long age) throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio522785/playlist_0", "Saved");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader(expander.addTracks(
                new String[]{"tone_low.wav", "http://localhost/live", "tone_high.wav"},
                SAVED.toArray(new String[0]), new String[]{"a", "b", "c"},
                new String[]{"asset", "live_stream", "asset"}).build());
        loader.save(host.app, FILE);
        // For age 0 the file keeps the timestamp that save wrote; otherwise only the JSON
        // timestamp is rewritten to loader.timestamp − age, so DAY + 60000 makes the file a day
        // and a minute old.
        if (age > 0) {
            File file = file();
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
            json.put("timestamp", loader.timestamp - age);
            Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
        }
        return loader;
    }

    private File file() {
        return new File(host.app.getFilesDir(), FILE);
    }

    /**
     * Reads FILE back on its own, so tests can check what was actually saved, apart from what the
     * screen shows.
     */
    private Playlist readFile() throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, FILE);
        return new Playlist(loader, host.app, (byte) 0);
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            titles.add(item.title);
        }
        return titles;
    }

    private List<String> arrays() {
        return Arrays.asList(host.app.getResources().getStringArray(R.array.Audio522785_track_titles));
    }

    /**
     * Counts only the child views currently laid out, not the adapter's item count.
     */
    private static List<String> rows(Audio522785 screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return rows;
    }

    /** Host.launch, keeping the controller to stop and restart the screen. */
    private ActivityController<Audio522785> open() {
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // setup() runs the activity through to resumed, and the returned controller lets a test
        // stop and restart the same screen.
        ActivityController<Audio522785> controller = Robolectric.buildActivity(Audio522785.class, launch).setup();
        host.run();
        return controller;
    }

    private PlaylistStatus status() {
        return readStatus(host.app);
    }

    private Intent intent(String action, String filename) {
        // An explicit intent to the manager service; a null filename is passed through unchanged,
        // which loadWithoutAFileNameIsAnError relies on.
        return new Intent(action, null, host.app, Audio522785_PlaylistManager.class).putExtra(EXTRA_FILENAME, filename);
    }

    /** An EXPAND of the screen's arrays, saved to FILE. */
    private Intent expand() {
        return intent(ACTION_EXPAND, FILE)
                .putExtra(EXTRA_FILES_RES_ID, R.array.Audio522785_track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.Audio522785_track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio522785_track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio522785_track_types);
    }

    @Test
    public void firstLaunchShowsTheArraysInOrder() {
        // With no file present, the rows follow the resource arrays.
        assertEquals(arrays(), rows(host.launch(null)));
    }

    @Test
    public void launchLoadsAFreshFile() throws Exception {
        writeFile(0);
        assertEquals(SAVED, rows(host.launch(null)));
        // A fresh file is loaded, then saved again.
        assertEquals(Arrays.asList("LOADED", "SAVED"), heard);
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void launchExpandsAndSavesAStaleFile() throws Exception {
        // Older than a day, so launch reports STALE, expands the arrays and overwrites the file
        // with them.
        writeFile(DAY + 60000);
        Audio522785 screen = host.launch(null);
        assertEquals(Arrays.asList("NOT_LOADED STALE", "EXPANDED", "SAVED"), heard);
        assertEquals(arrays(), rows(screen));
        assertEquals(arrays(), titles(readFile()));
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void refreshShowsProgressUntilTheExpansionEndsAndSaves() throws Exception {
        writeFile(0);
        Audio522785 screen = host.launch(null);
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        // The refresh item's action view stays expanded while an expansion is pending.
        assertTrue(refresh.isActionViewExpanded());
        // Clearing the loaded playlist before the queued work runs is expected to end the
        // expansion in ERROR_EXPANDING, with the rows still showing the file's titles.
        setLoadedPlaylist(null);
        host.run();
        assertEquals("ERROR ERROR_EXPANDING", heard.get(heard.size() - 1));
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(SAVED, rows(screen));
        // A second refresh without that interference completes and replaces both the rows and the
        // file with the arrays.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(arrays(), rows(screen));
        assertEquals(arrays(), titles(readFile()));
    }

    @Test
    public void refreshWhileATrackPlaysKeepsThatTrackCurrent() throws Exception {
        // Saved in high, middle, low order, so the launch starts tone_high.wav at index 0.
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("Audio522785/playlist_0", "Saved").addTracks(
                new String[]{"tone_high.wav", "tone_middle.wav", "tone_low.wav"}, SAVED.toArray(new String[0]),
                new String[]{"a", "b", "c"}, new String[]{"asset", "asset", "asset"}).build()).save(host.app, FILE);
        Audio522785 screen = host.launch(null);
        AudioService service = host.service(AudioService.class);
        assertTrue(service.getCurrentItem().url.endsWith("tone_high.wav"));
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        host.run();
        assertEquals(arrays(), rows(screen));
        assertTrue(service.getCurrentItem().url.endsWith("tone_high.wav"));
        // After the refresh the arrays put the high tone at index 2, and the playing track follows
        // it there instead of staying at index 0.
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertTrue(list.findViewHolderForAdapterPosition(2).itemView.isActivated());
    }

    @Test
    public void gotoCurrentTrackShowsItsToast() {
        Audio522785 screen = host.launch(null);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
        // Expects the no_current_track string as the latest toast.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onStopSavesAPlaylistKeptInAFile() throws Exception {
        writeFile(0);
        ActivityController<Audio522785> controller = open();
        // The file is removed after the launch, so finding the saved titles again proves onStop
        // wrote the loaded playlist back.
        assertTrue(file().delete());
        controller.stop();
        host.run();
        assertEquals(SAVED, titles(readFile()));
    }

    @Test
    public void restartExpandsWhenTheFileIsMissing() throws Exception {
        writeFile(0);
        ActivityController<Audio522785> controller = open();
        controller.stop();
        host.run();
        // Deleted after stop and before restart, so the restart reports NOT_FOUND and falls back
        // to expanding the arrays.
        assertTrue(file().delete());
        heard.clear();
        controller.restart();
        host.run();
        assertEquals(Arrays.asList("NOT_LOADED NOT_FOUND", "EXPANDED", "SAVED"), heard);
        assertEquals(arrays(), rows(controller.get()));
        assertEquals(arrays(), titles(readFile()));
    }

    @Test
    public void aBadFileGivesErrorLoadingAndTheScreenExpands() throws Exception {
        // A truncated JSON document, written in mode 0 (MODE_PRIVATE), must fail to parse and give
        // ERROR_LOADING.
        try (FileOutputStream out = host.app.openFileOutput(FILE, 0)) {
            out.write("{\"items\": [".getBytes("UTF-8"));
        }
        Audio522785 screen = host.launch(null);
        assertEquals(Arrays.asList("NOT_LOADED ERROR_LOADING", "EXPANDED", "SAVED"), heard);
        assertEquals(arrays(), rows(screen));
    }

    @Test
    public void loadWithoutAFileNameIsAnError() {
        host.app.startService(intent(ACTION_LOAD, null));
        host.run();
        // Only an error broadcast is expected, and the same status is stored for readStatus.
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), heard);
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void anIdleServiceTakesTheExpandedPlaylist() {
        // The service is created first and is idle, so the expansion's result must replace its
        // one-track "Old" playlist.
        AudioService service = host.service(AudioService.class);
        setLoadedPlaylist(new Playlist.PlaylistExpander("id", "name").addTracks(new String[]{"tone_low.wav"},
                new String[]{"Old"}, new String[]{"a"}, new String[]{"asset"}).build());
        host.app.startService(expand());
        host.run();
        assertEquals(arrays(), titles(service.getPlaylist()));
    }

    @Test
    public void cancelDuringExpandCancelsIt() throws Exception {
        Audio522785_PlaylistManager manager = host.service(Audio522785_PlaylistManager.class);
        // Reads IntentService's private worker looper so it can be paused.
        Field field = android.app.IntentService.class.getDeclaredField("mServiceLooper");
        field.setAccessible(true);
        // The worker waits, so the CANCEL comes while the EXPAND is under way
        shadowOf((Looper) field.get(manager)).pause();
        Audio522785_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistExpander("id", "name").build());
        // Both commands are delivered while the worker is held, with start ids 1 and 2; host.run
        // then releases the work, and only CANCELLED_EXPANDING may be heard, with no EXPANDED or
        // SAVED.
        manager.onStartCommand(expand(), 0, 1);
        manager.onStartCommand(intent(ACTION_CANCEL, null), 0, 2);
        host.run();
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), heard);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void loaderSavesAndLoadsBackEqual() throws Exception {
        Playlist playlist = writeFile(0).playlist;
        // Changes every field the file stores — an item's artist, both modes, the drawn order and
        // the cursor — so the round trip checks each of them.
        playlist.items.get(1).artist = "Artist";
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Collections.reverse(playlist.originalItems);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.currentIndex = 2;
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
        saver.save(host.app, FILE);
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, FILE);
        Playlist read = loader.playlist;
        assertEquals(playlist.items, read.items);
        assertEquals(playlist.originalItems, read.originalItems);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, read.repeatMode);
        assertEquals(2, read.currentIndex);
        // The timestamp read back is the one written at save, not the time of loading.
        assertEquals(saver.timestamp, loader.timestamp);
    }
}
