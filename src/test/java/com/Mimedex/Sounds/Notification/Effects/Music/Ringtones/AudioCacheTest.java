/*
 * Tests the audio cache service, its cache map and the screen's cache and playback menu actions
 * against a local HTTP server that serves the same 20000 bytes at any path. Each test drives the
 * app through a fresh Host: start() records a service intent and host.run() delivers it and drains
 * all follow-up work, so a download has finished when start() returns. Broadcasts reach the test
 * through listen(), which fills heard and shown. The /slow path pauses mid-body on two latches so
 * a test can act while a download is still open.
 */
package com.Mimedex.Sounds.Notification.Effects.Music.Ringtones;

import static com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.CacheItem.CacheItemStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Package prefix with its trailing dot; actions and extras are built as P + name, so
     * "AudioCache.action.DOWNLOAD" becomes the full action string.
     */
    private static final String P = "com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.";
    /**
     * Body served for every non-failing path and compared byte for byte with downloaded files;
     * setUp fills it with 7 before each test.
     */
    private static final byte[] BYTES = new byte[20000];
    /**
     * sending counts down once the /slow handler has flushed its first 100 bytes; release lets it
     * send the remaining 19900.
     */
    private final CountDownLatch sending = new CountDownLatch(1), release = new CountDownLatch(1);
    /**
     * Broadcasts in arrival order; tests compare the whole list, so an extra or reordered
     * broadcast fails them.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Notification as it stood when the last downloader broadcast arrived, or null if none has
     * been seen.
     */
    private Notification shown;
    private HttpServer server;
    /**
     * Replaced mid-test to get services with no in-memory cache, as a restart would.
     */
    private Host host;

    @Before
    public void setUp() throws IOException {
        Arrays.fill(BYTES, (byte) 7);
        host = new Host();
        // /fail answers 500, /html a page, /slow sends 100 bytes and waits for release
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A single context on "/" handles every path; the prefix checks below choose the
        // behaviour.
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            if (path.startsWith("/fail")) {
                // A length of -1 means no body at all, so a /fail download gets a 500 and nothing
                // to save.
                x.sendResponseHeaders(500, -1);
            } else {
                // /html still answers 200 with the full bytes, only its content type differs; the
                // test expects that answer to end in ERROR with no file.
                x.getResponseHeaders().set("Content-Type", path.startsWith("/html") ? "text/html; charset=UTF-8" : "audio/mpeg");
                // The full 20000-byte length is declared even for /slow, so the client sees a body
                // that is still coming rather than one that has ended.
                x.sendResponseHeaders(200, BYTES.length);
                OutputStream out = x.getResponseBody();
                // 100 bytes for /slow, so the download is open but unfinished; every other path
                // sends all 20000 at once.
                int first = path.startsWith("/slow") ? 100 : BYTES.length;
                out.write(BYTES, 0, first);
                out.flush();
                if (first < BYTES.length) {
                    sending.countDown();
                    // Holds the server thread until the test counts release down, or at most 10
                    // seconds.
                    await(release);
                    out.write(BYTES, first, BYTES.length - first);
                }
            }
            x.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Frees a /slow handler that may still be waiting, before the server stops with no delay.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void downloadLandsFileWithStatusesBroadcastsNotificationAndAutoplay() throws IOException {
        // PROGRESS is not added to heard: a downloader broadcast only records the notification
        // into shown.
        listen("AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.ALREADY_IN_CACHE", "FileDownloader.broadcast.PROGRESS");
        AudioCacheService service = host.service(AudioCacheService.class);
        String url = url("/tone.mp3");
        // Robolectric records every broadcast the app sends, so firing this PendingIntent can be
        // checked on the application's shadow.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        start(intent("DOWNLOAD", url).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));

        // The cache decides where the file goes; the test only reads the path back.
        File file = new File(service.getItemPath(url));
        assertArrayEquals(BYTES, Files.readAllBytes(file.toPath()));
        // A completed download sets the flag; DELETE clears it again in the delete test.
        assertTrue(service.getItem(url).flagged);
        // Each status change arrives as its own "=STATUS" entry before the matching named
        // broadcast, and a first download gives no ALREADY_IN_CACHE.
        assertEquals(Arrays.asList("=QUEUED", "=DOWNLOADING", "DOWNLOADING", "=DOWNLOADED", "DOWNLOADED"), heard);
        assertEquals(file.getName(), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The progress maximum equals the 20000 bytes the server declared and sent.
        assertEquals(BYTES.length, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> "test.AUTOPLAY".equals(i.getAction())));

        heard.clear();
        // Downloading the same URL again gives only READY and ALREADY_IN_CACHE: no new request, no
        // DOWNLOADING.
        start(intent("DOWNLOAD", url));
        assertEquals(Arrays.asList("=READY", "ALREADY_IN_CACHE"), heard);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerFailingServerAndNoNetworkAreRefused() {
        AudioCacheService service = host.service(AudioCacheService.class);
        // One answer is 200 with an HTML type, the other a bodiless 500; both must leave the item
        // in ERROR.
        for (String url : new String[] {url("/html.mp3"), url("/fail.mp3")}) {
            start(intent("DOWNLOAD", url));
            assertEquals(url, ERROR, service.getItem(url).status);
            // Neither the final file nor its ".part" file may remain.
            assertNoFile(service.getItemPath(url));
        }
        // With no active network the download call is refused before anything is queued.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Called on the service directly, so the false return comes from the network check rather
        // than from an intent.
        assertFalse(service.download(url("/tone.mp3"), false, false, null));
        assertTrue(shadowOf(service).isForegroundStopped());
        // Every earlier intent was consumed by host.run, so any started service here would have
        // come from this refused call.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void deleteRemovesFileBroadcastsAndResetsItem() {
        // Only DELETED is in the filter, so the download's own broadcasts are not heard.
        listen("AudioCache.broadcast.DELETED");
        AudioCacheService service = host.service(AudioCacheService.class);
        String url = url("/tone.mp3");
        start(intent("DOWNLOAD", url));
        File file = new File(service.getItemPath(url));
        assertTrue(file.exists());

        start(intent("DELETE", url));
        assertFalse(file.exists());
        assertEquals(Arrays.asList("DELETED"), heard);
        // A deleted item is not dropped from the cache: it stays known, READY and unflagged.
        assertEquals(READY, service.getItem(url).status);
        assertFalse(service.getItem(url).flagged);
    }

    @Test
    public void saveCacheThenLoadCacheInFreshService() {
        String url = url("/tone.mp3");
        start(intent("DOWNLOAD", url));
        String path = host.service(AudioCacheService.class).getItemPath(url);
        // SAVE_CACHE with a FILENAME extra writes into the app's files directory, where
        // getFileStreamPath looks.
        start(intent("SAVE_CACHE", null).putExtra(P + "extra.FILENAME", "saved.dat"));
        assertTrue(host.app.getFileStreamPath("saved.dat").exists());

        // A new Host clears the cache registry and starts services afresh, so the load below reads
        // from disk.
        host = new Host();
        start(intent("LOAD_CACHE", null).putExtra(P + "extra.FILENAME", "saved.dat"));
        // LOAD_CACHE registers the loaded map under its file name, where getCache finds it.
        AudioCacheMap loaded = AudioCacheService.getCache("saved.dat");
        assertTrue(loaded.isDownloaded(url));
        assertEquals(path, loaded.getPath(url));
        // A file that is not the current one loads again once dropped from the registry
        AudioCacheService.putCache("saved.dat", null);
        start(intent("LOAD_CACHE", null).putExtra(P + "extra.FILENAME", "saved.dat"));
        assertTrue(AudioCacheService.getCache("saved.dat").isDownloaded(url));
    }

    @Test
    public void downloadForAnotherCacheFileGoesThroughUpdater() throws IOException {
        listen("AudioCache.broadcast.DOWNLOADED");
        AudioCacheService service = host.service(AudioCacheService.class);
        String url = url("/tone.mp3");
        // The second argument is false in both switches; the download below is queued under
        // first.dat.
        service.switchCache("first.dat", false);
        assertTrue(service.downloadIfAbsent(url));
        service.switchCache("second.dat", false);
        // The switch happens before the download runs, so it completes while second.dat is
        // current.
        host.run();

        // Read straight from disk into a fresh map: the entry reached first.dat's file even though
        // first.dat is no longer current.
        AudioCacheMap first = load("first.dat");
        assertTrue(first.isDownloaded(url));
        assertArrayEquals(BYTES, Files.readAllBytes(new File(first.getPath(url)).toPath()));
        // The current cache, second.dat, does not gain the entry.
        assertFalse(service.isItemCached(url));
        assertEquals(Arrays.asList("DOWNLOADED"), heard);
    }

    @Test
    public void bindingMergesScreenCacheFileOnce() throws IOException {
        // audio_cache.dat holds "shared" and the screen's own Audio522785_cache.dat holds "own",
        // each saved flagged so they count as downloaded.
        save("audio_cache.dat", "shared");
        save("Audio522785_cache.dat", "own");
        // Launching the screen binds the cache service; after it the shared file is current, holds
        // both entries, and the screen's file is gone.
        host.launch(null);
        AudioCacheService service = host.service(AudioCacheService.class);
        assertEquals("audio_cache.dat", service.currentFile);
        assertTrue(service.isItemDownloaded("shared") && service.isItemDownloaded("own"));
        assertFalse(host.app.getFileStreamPath("Audio522785_cache.dat").exists());
        // The merge changed the cache, so a save marked ONLY_IF_CHANGED still writes "own" to
        // disk.
        start(intent("SAVE_CACHE", null).putExtra(P + "extra.ONLY_IF_CHANGED", true));
        assertTrue(load("audio_cache.dat").isDownloaded("own"));

        save("Audio522785_cache.dat", "again");
        // Launching again on the same service does not merge a second time: "again" stays out and
        // its file is left in place.
        host.launch(null);
        assertFalse(service.isItemCached("again"));
        assertTrue(host.app.getFileStreamPath("Audio522785_cache.dat").exists());
    }

    @Test
    public void screenDownloadDeleteAndDownloadToPlayActions() throws IOException {
        String url = url("/remote.mp3");
        // The saved playlist holds the one remote track, so the menu item id 0 that select()
        // passes refers to it.
        Audio522785 screen = launchWith(url);
        AudioCacheService cache = host.service(AudioCacheService.class);
        AudioService audio = host.service(AudioService.class);
        // Group 12 on that track downloads it: after the work runs, the cache file holds the
        // served bytes.
        select(screen, 12, 0);
        host.run();
        File file = new File(cache.getItemPath(url));
        assertArrayEquals(BYTES, Files.readAllBytes(file.toPath()));

        // Group 19 removes the file and returns the item to READY.
        select(screen, 19, 0);
        host.run();
        assertFalse(file.exists());
        assertEquals(READY, cache.getItem(url).status);

        // Stopping playback first lets the check below show that group 11 itself starts it.
        start(new Intent(audio.getStopAction(), null, host.app, AudioService.class));
        assertTrue(audio.isStopped());
        select(screen, 11, 0);
        host.run();
        assertTrue(file.exists());
        assertTrue(audio.isPlaying());
    }

    @Test
    public void screenCancelStopsRunningDownload() throws IOException {
        String url = url("/slow.mp3");
        Audio522785 screen = launchWith(url);
        AudioCacheService cache = host.service(AudioCacheService.class);
        FileDownloader downloader = host.service(FileDownloader.class);
        // Group 12 queues a FileDownloader start; the test hands it to onStartCommand itself
        // instead of calling host.run, so it can wait for the first 100 bytes while the download
        // is still open.
        select(screen, 12, 0);
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        // True once the server has flushed 100 bytes and is held on release.
        assertTrue(await(sending));
        // Group 13 is selected while the body is unfinished; its downloader intent is delivered
        // the same way.
        select(screen, 13, 0);
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        // Lets the server finish the body so the handler returns before host.run drains what is
        // left.
        release.countDown();
        host.run();

        assertEquals(CANCELLED, cache.getItem(url).status);
        assertNoFile(cache.getItemPath(url));
    }

    @Test
    public void screenPlayPauseRewindAndStopActions() {
        // No playlist is saved here, so the screen plays whatever it loads by default.
        Audio522785 screen = host.launch(null);
        AudioService audio = host.service(AudioService.class);
        AudioCacheService cache = host.service(AudioCacheService.class);
        select(screen, 14, 1);
        host.run();
        assertTrue(audio.isPlaying());
        assertEquals(1, audio.getPlaylist().getCurrentIndex());

        // Advances the main looper's clock by one second so the shadow player's position moves;
        // Host gives each track 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        select(screen, 16, 1);
        host.run();
        assertTrue(audio.isPaused());
        assertTrue(audio.getPosition() > 0);

        String key = audio.getPlaylist().getItemKey(1);
        // A stored progress of 7 lets the check below show that group 18 clears the cache's
        // progress as well as the player position.
        cache.setItemProgress(key, 7);
        select(screen, 18, 1);
        host.run();
        assertEquals(0, audio.getPosition());
        assertEquals(0, cache.getItem(key).progress);

        select(screen, 15, 1);
        host.run();
        assertTrue(audio.isPlaying());
        select(screen, 17, 1);
        host.run();
        assertTrue(audio.isStopped());
    }

    @Test
    public void receiversCountDownloadsUntilNotificationGoes() {
        listen("FileDownloader.broadcast.DOWNLOADED");
        AudioCacheService service = host.service(AudioCacheService.class);
        // Two downloads, one failing; shown records the notification at each downloader DOWNLOADED
        // broadcast.
        assertTrue(service.downloadIfAbsent(url("/tone.mp3")));
        assertTrue(service.downloadIfAbsent(url("/fail.mp3")));
        host.run();

        // The notification was up when a download ended, but once both have ended it is gone and
        // the service has left the foreground.
        assertNotNull(shown);
        assertNull(notification());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void mapPastCapacityDropsEldestAndReportsItsFile() throws IOException {
        listen("AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR");
        // Capacity 2 with the service's delete callback, so entries dropped from the map produce
        // real broadcasts.
        AudioCacheMap map = new AudioCacheMap(2, host.service(AudioCacheService.class).cache.deleteCallback);
        // A plain file and a directory holding a file, each 20000 bytes, so one removal succeeds
        // and the other is reported as an error.
        File file = new File(host.app.getCacheDir(), "a"), dir = new File(host.app.getCacheDir(), "dir");
        assertTrue(dir.mkdir());
        Files.write(file.toPath(), BYTES);
        Files.write(new File(dir, "x").toPath(), BYTES);
        map.setPath("a", file.getPath());
        map.setPath("dir", dir.getPath());
        // The expected order, ERROR before DELETED, needs "dir" to be dropped before "a", so this
        // read moves "a" behind "dir".
        map.getItem("a");
        // An entry with a status but no path; dropping it gives no broadcast, as heard holds only
        // two entries.
        map.setStatus("none", QUEUED);
        map.setPath("c", "/c");
        map.setPath("d", "/d");
        // LocalBroadcastManager delivers on the main looper, so nothing reaches heard until it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(file.exists());
        // The directory that still holds x is reported with ERROR and left on disk.
        assertTrue(dir.exists());
        assertEquals(Arrays.asList("ERROR", "DELETED"), heard);
        assertFalse(map.isCached("none"));
        assertTrue(map.isCached("c") && map.isCached("d"));
    }

    @Test
    public void mergeCopiesOtherEntriesAndOtherWins() {
        AudioCacheMap map = new AudioCacheMap(9, null), other = new AudioCacheMap(9, null);
        map.setPath("a", "/old");
        map.setPath("b", "/b");
        other.setPath("a", "/new");
        other.setFlag("a", true);
        other.setPath("c", "/c");
        // On key "a" both the path and the flag come from other, which wins over map's own entry.
        map.merge(other);
        // Changing other after the merge does not reach map, so merge copies the entries.
        other.setPath("c", "/changed");

        assertEquals("/new", map.getPath("a"));
        assertTrue(map.getItem("a").flagged);
        assertEquals("/b", map.getPath("b"));
        assertEquals("/c", map.getPath("c"));
    }

    @Test
    public void mapPersistsEntriesAndRefusesMissingOrBadFile() throws IOException {
        AudioCacheMap map = new AudioCacheMap(9, null);
        map.setPath("a", "/a");
        // Progress 42 and DOWNLOADING are stored together and must both survive the round trip.
        map.setProgressStatus("a", 42, DOWNLOADING);
        map.setPath("b", "/b");
        map.setFlag("b", true);
        File file = host.app.getFileStreamPath("m.dat");
        map.save(file);
        // Read back into a fresh map; the flag on "b" alone makes it count as downloaded.
        AudioCacheMap read = load("m.dat");
        assertEquals("/a", read.getPath("a"));
        assertEquals(42, read.getItem("a").progress);
        assertEquals(DOWNLOADING, read.getStatus("a"));
        assertTrue(read.isDownloaded("b"));

        // A missing file raises FileNotFoundException, while the malformed "{" below raises a
        // different IOException.
        assertThrows(FileNotFoundException.class, () -> load("none.dat"));
        Files.write(file.toPath(), "{".getBytes());
        assertFalse(assertThrows(IOException.class, () -> load("m.dat")) instanceof FileNotFoundException);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * An explicit intent for AudioCacheService; the URI extra is null for SAVE_CACHE and
     * LOAD_CACHE.
     */
    private Intent intent(String action, String uri) {
        return new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri);
    }

    private void start(Intent intent) {
        // Robolectric only records the start; host.run delivers it and drains all that follows.
        host.app.startService(intent);
        host.run();
    }

    private void select(Audio522785 screen, int group, int index) {
        // The menu item's id is the track index and its group picks the action; the screen must
        // report the item handled.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        assertTrue(screen.onContextItemSelected(item));
    }

    private Audio522785 launchWith(String url) throws IOException {
        // Saved under the name the screen loads at launch, so the screen lists this single remote
        // track.
        Playlist playlist = new Playlist.PlaylistExpander("Audio522785/playlist_0", "Remote")
                .addTracks(new String[] {url}, new String[] {"Remote"}, new String[] {""}, new String[] {"remote_file"}).build();
        new Playlist.PlaylistLoader(playlist).save(host.app, "Audio522785_playlist.json");
        return host.launch(null);
    }

    /** Records statuses as "=STATUS", other broadcasts by their last name, and the notification at a downloader's. */
    private void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        // Intents carrying CATEGORY_DEFAULT match only a filter that lists it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(P + action);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction(), status = intent.getStringExtra(P + "extra.STATUS");
                if (action.startsWith(P + "FileDownloader")) {
                    shown = notification();
                } else {
                    // The last dotted segment, so ".../AudioCache.broadcast.DELETED" is recorded
                    // as "DELETED".
                    heard.add(status != null ? "=" + status : action.substring(action.lastIndexOf('.') + 1));
                }
            }
        }, filter);
    }

    private Notification notification() {
        // Null when no notification with the download notification id is showing.
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    private void save(String file, String key) throws IOException {
        AudioCacheMap map = new AudioCacheMap(9, null);
        // Each saved entry maps key to "/" + key and is flagged, so it loads as downloaded.
        map.setPath(key, "/" + key);
        map.setFlag(key, true);
        map.save(host.app.getFileStreamPath(file));
    }

    private AudioCacheMap load(String file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(9, null);
        map.load(host.app.getFileStreamPath(file));
        return map;
    }

    private static void assertNoFile(String path) {
        // An empty path also fails, so a missing path cannot pass the check vacuously.
        assertFalse(path, path.isEmpty() || new File(path).exists() || new File(path + ".part").exists());
    }

    /**
     * Waits at most 10 seconds; an interrupt gives false, so a caller's assertTrue fails instead
     * of hanging.
     */
    private static boolean await(CountDownLatch latch) {
        try {
            return latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            return false;
        }
    }
}
