/*
 * Tests the screen's track-info dialog, its setting of a track as ringtone, notification sound or
 * alarm, the refusals of that, and sharing. Each test gets a fresh Host, builds a row's context
 * menu the way a long press does, selects an item and calls host.run to let the services and
 * dialogs finish. SetRingtoneService's results are collected as local broadcasts in arrival order.
 * A local HTTP server stands in for a stream's status page and counts how often it is fetched.
 */
package com.Mimedex.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class InfoRingtoneTest {
    /**
     * The permission the screen needs to copy a track into public storage.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private Host host;
    private HttpServer server;
    /**
     * Success and error broadcasts in arrival order; tests index them by the order of their
     * selections.
     */
    private final List<Intent> results = new ArrayList<>();
    /**
     * Requests to the status page, so a test can show that a failing page is fetched only once.
     */
    private final AtomicInteger asked = new AtomicInteger();

    @Before
    public void setUp() {
        host = new Host();
        // Mounted storage lets copies succeed by default; the refusal test switches it to
        // read-only.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // The result broadcasts match only if the filter lists the category they carry.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** A saved playlist of an asset track and a live stream, which the screen loads on launch. */
    private Audio522785 launchWithStream(String url, Intent extras) throws Exception {
        // Artist, album and year reappear in the text the share action sends.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio522785/playlist_0", "Test");
        expander.artist = "Band";
        expander.album = "Live";
        expander.year = "1999";
        expander.className = Audio522785.class.getName();
        // Row 0 is the asset tone_low.wav and row 1 the stream at url; the third array holds the
        // descriptions the info dialog shows.
        expander.addTracks(new String[]{"tone_low.wav", url}, new String[]{"Low tone", "Radio"},
                new String[]{"A tone", "A station"}, new String[]{"asset", "live_stream"});
        // Saved under the name the screen loads at launch, so the screen lists these two rows.
        new Playlist.PlaylistLoader(expander.build()).save(host.app, "Audio522785_playlist.json");
        return host.launch(extras);
    }

    /** A live stream whose server answers /7.html with the body, or fails with 500 for null. */
    private String stream(String body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
            // A null body gives a bodiless 500, which the screen must treat as a failed page.
            exchange.sendResponseHeaders(body == null ? 500 : 200, body == null ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The returned URL ends in /stream, yet the handled page is /7.html on the same host and
        // port, and the request count shows that page is what the screen fetches.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** The row's context menu, as its long press builds it: the item of that group, or null. */
    private static MenuItem menuItem(Audio522785 screen, int row, int group) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Asks the row's own view to build its context menu, so only items the screen offers for
        // that row appear.
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        // Null when the row's menu has no item in that group; the refusal test uses this to show
        // an item is withheld.
        return null;
    }

    private void select(Audio522785 screen, int row, int group) {
        assertTrue(screen.onContextItemSelected(menuItem(screen, row, group)));
        host.run();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Null for a view that is not visible, so one check covers both visibility and text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private void allowSettings(boolean allowed) {
        // The write-settings app-op; while it is errored the screen asks for settings access
        // before setting a sound.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Whole asset read into memory to compare with the copy the screen writes.
     */
    private static byte[] asset(Context context, String path) throws Exception {
        InputStream in = context.getAssets().open(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        long offset;
        try (AssetFileDescriptor afd = host.app.getAssets().openFd("audio/tone_low.wav")) {
            offset = afd.getStartOffset();
        }
        // The shadow retriever keys its metadata by data source; this names a file-descriptor
        // source by its start offset, so the tags below are found only when the screen reads the
        // asset through its descriptor at that offset.
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        Audio522785 screen = host.launch(null);

        // Row 0, group 6 first shows a progress dialog; the info dialog replaces it once host.run
        // idles the main looper.
        assertTrue(screen.onContextItemSelected(menuItem(screen, 0, 6)));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        host.run();

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Low tone", text(info, R.id.title_text));
        assertEquals("Tone Maker", text(info, R.id.artist_text));
        // With no album tag the album text, heading and line are all hidden.
        assertNull(text(info, R.id.album_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.album_line).getVisibility());
        assertEquals("2001", text(info, R.id.year_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals("A placeholder tone at 330 Hz", text(info, R.id.description_text));
    }

    @Test
    public void recreatedWhileAnAssetsInfoIsFetchedTheScreenShowsIt() throws Exception {
        // The stream URL is never fetched here, since only the asset row is asked about.
        Audio522785 screen = launchWithStream("http://localhost/stream", null);
        assertTrue(screen.onContextItemSelected(menuItem(screen, 0, 6)));
        Bundle state = new Bundle();
        screen.onSaveInstanceState(state);
        Audio522785 recreated = Robolectric.buildActivity(Audio522785.class, screen.getIntent()).setup(state).get();
        // As Android brings back the progress dialog, while the playlist still loads
        recreated.onPrepareDialog(3, recreated.onCreateDialog(3));
        host.run();
        // The result of the fetch started before recreation reaches the recreated screen's dialog.
        assertEquals("Low tone", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void trackInfoOfAStreamShowsItsStatusPage() throws Exception {
        // Fields map as current 12, online 1, peak 40, max 100, bitrate 128, with the remaining
        // text as the song title.
        Audio522785 screen = launchWithStream(stream("<html><body>12,1,40,100,33,128,Artist - Song</body></html>"), null);

        select(screen, 1, 6);
        Dialog info = ShadowDialog.getLatestDialog();
        String nl = System.getProperty("line.separator");
        // The track title, a blank line, then the song title, joined with the platform's line
        // separator.
        assertEquals("Radio" + nl + nl + "Artist - Song", text(info, R.id.title_text));
        assertEquals("Status: online" + nl + "Listeners: 12 of 100" + nl + "Peak listeners: 40" + nl
                + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertEquals("A station", text(info, R.id.description_text));
        // The stream's dialog hides the artist line even though the playlist names one.
        assertNull(text(info, R.id.artist_text));
    }

    @Test
    public void aFailingStatusPageIsNotAskedAgain() throws Exception {
        String url = stream(null);
        Audio522785 screen = launchWithStream(url, null);

        // Asked twice; the dialog falls back to title and description each time.
        for (int i = 0; i < 2; i++) {
            select(screen, 1, 6);
            Dialog info = ShadowDialog.getLatestDialog();
            assertEquals("Radio", text(info, R.id.title_text));
            assertNull(text(info, R.id.shoutcast_text));
            assertEquals("A station", text(info, R.id.description_text));
        }
        assertEquals(url, screen.lastBadHtml);
        // The failing page was fetched only on the first request; the screen kept its URL and
        // skipped it the second time.
        assertEquals(1, asked.get());
    }

    @Test
    public void statusPageParsing() {
        // Fields are trimmed, and text after the sixth comma, commas included, is the description.
        TrackMetadata metadata = HtmlInfoTask.parse("<html><body> 3,0,7,50,9,64,A, B </body></html>");
        assertEquals("A, B", metadata.getDescription());
        assertEquals(3, metadata.currentListeners);
        assertEquals(0, metadata.online);
        assertEquals(7, metadata.peakListeners);
        assertEquals(50, metadata.maxListeners);
        // The listener limit comes out equal to the maximum, 50.
        assertEquals(50, metadata.listenerLimit);
        assertEquals(64, metadata.bitrate);
        assertNull(HtmlInfoTask.parse(null));
        // Five fields are too few and give null.
        assertNull(HtmlInfoTask.parse("<html><body>3,0,7,50,9</body></html>"));
        // Without the html wrapper and with "on" as the second field, the text gives null.
        assertNull(HtmlInfoTask.parse("3,on,7,50,9,64,Song"));
    }

    @Test
    public void setsEachSoundTypeAsTheDefault() throws Exception {
        allowSettings(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        Audio522785 screen = host.launch(null);
        byte[] tone = asset(host.app, "audio/tone_middle.wav");
        // The three arrays are aligned by index: folder, media flag and default type for ringtone,
        // notification and alarm in turn.
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // A live list of content-resolver inserts; the i-th insert belongs to the i-th selection.
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(host.app.getContentResolver()).getInsertStatements();

        for (int i = 0; i < 3; i++) {
            // Row 1, group i + 1; the copy checked below is named tone_middle.wav.
            select(screen, 1, i + 1);
            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "tone_middle.wav");
            assertArrayEquals(tone, Files.readAllBytes(copy.toPath()));
            Intent set = results.get(i);
            assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, set.getAction());
            Uri uri = Uri.parse(set.getStringExtra(SetRingtoneService.EXTRA_RINGTONE_URI));
            // The URI sent back is now the system default for that type.
            assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]));
            ContentValues values = inserts.get(i).getContentValues();
            assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
            // Only the type's own flag is true in the inserted values; the other two are false.
            for (String flag : flags) {
                assertEquals(flag.equals(flags[i]), values.getAsBoolean(flag));
            }
        }
        // Three successes and no error broadcast.
        assertEquals(3, results.size());
    }

    @Test
    public void writeSettingsConfirmLeadsToTheSettingsScreen() throws Exception {
        allowSettings(false);
        shadowOf(host.app).grantPermissions(STORAGE);
        Audio522785 screen = host.launch(null);
        ShadowActivity shadow = shadowOf(screen);

        for (boolean granted : new boolean[]{false, true}) {
            // Row 0, group 2 opens a confirm dialog while settings access is denied.
            select(screen, 0, 2);
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.run();
            ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
            // The screen asks for the result under request code 50 and opens the settings page for
            // this package.
            assertEquals(50, settings.requestCode);
            assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
            assertEquals(Uri.parse("package:" + host.app.getPackageName()), settings.intent.getData());
            allowSettings(granted);
            // RESULT_OK is sent in both rounds, yet only the round with access allowed sets the
            // sound, so the screen checks the app-op again rather than the result code.
            shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
            host.run();
            assertEquals(granted ? 1 : 0, results.size());
            // Denied again so the next round's selection asks once more.
            allowSettings(false);
        }
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, results.get(0).getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
    }

    @Test
    public void storagePermissionRequestDecides() throws Exception {
        allowSettings(true);
        Audio522785 screen = host.launch(null);
        ShadowActivity shadow = shadowOf(screen);

        for (int grant : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            select(screen, 2, 3);
            // Storage was not granted, so row 2, group 3 starts the system's permission request.
            ShadowActivity.IntentForResult ask = shadow.getNextStartedActivityForResult();
            String[] names = ask.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            assertArrayEquals(new String[]{STORAGE}, names);
            // Feeds back the user's answer the way the request activity returns it: the asked
            // names and one result each.
            shadow.receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grant}));
            host.run();
            // A denial sets nothing; a grant sets the alarm once.
            assertEquals(grant == PackageManager.PERMISSION_GRANTED ? 1 : 0, results.size());
        }
        assertEquals(RingtoneManager.TYPE_ALARM, results.get(0).getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
    }

    @Test
    public void refusalsShowTheirToasts() throws Exception {
        allowSettings(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        Audio522785 screen = launchWithStream("http://localhost/live", null);

        // The live stream in row 1 cannot become the notification sound, and the toast names that
        // sound type.
        select(screen, 1, 2);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        // Taken before the phone type changes, so it can still be selected once the menu withholds
        // it.
        MenuItem ringtone = menuItem(screen, 0, 1);
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Without a phone the row's menu no longer offers the ringtone item.
        assertNull(menuItem(screen, 0, 1));
        // Selecting the held item anyway is refused with a toast.
        screen.onContextItemSelected(ringtone);
        host.run();
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        // With read-only storage the alarm is refused, and the toast names the alarm sound.
        select(screen, 0, 3);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertTrue(results.isEmpty());
    }

    @Test
    public void sharesATrackAndWhatPlays() throws Exception {
        String url = "http://localhost/live";
        // Starts track 1, the stream, playing on launch.
        Intent extras = new Intent().putExtra("AutoPlayTrack", 1);
        Audio522785 screen = launchWithStream(url, extras);

        // Row 1, group 4 shares that track: title, then artist, album and year, then the URL.
        select(screen, 1, 4);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(screen.getString(R.string.listening_to, "Radio (Band, Live, 1999) " + url),
                send.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(host.service(AudioService.class).isPlaying());
        // The screen's share menu item shares what is playing, with only the title and URL.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Radio") + " " + url, send.getStringExtra(Intent.EXTRA_TEXT));
    }
}

