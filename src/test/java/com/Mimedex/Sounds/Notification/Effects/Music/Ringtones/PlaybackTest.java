/*
 * Robolectric tests that drive the Audio522785 screen and the AudioService behind it, and then
 * test Playlist's advance rules directly. setUp registers a local receiver that appends the STATE
 * extra of every STATE_CHANGED broadcast to states, so a test can clear the list and compare the
 * exact transitions an action causes. Each action helper works on whichever screen the last
 * host.launch returned, then ends with host.run() before the test asserts. idle moves the main
 * looper's clock, which makes track ends, seek-bar progress and the pause blink happen on demand.
 * The last two tests need no screen and build a Playlist from the screen's resource arrays through
 * tracks().
 */
package com.Mimedex.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.Playlist.AdvanceReason;
import com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.Playlist.RepeatMode;
import com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.Playlist.ShuffleMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Put in front of the broadcast action, the extra name and the shared-preferences file name
     * used in this class.
     */
    private static final String PREFIX = "com.Mimedex.Sounds.Notification.Effects.Music.Ringtones.";
    /**
     * Expected titles by playlist index, checked against the track_title view and the list rows.
     */
    private static final List<String> TITLES = Arrays.asList("Low tone", "Middle tone", "High tone");

    private Host host;
    private Audio522785 screen;
    /**
     * Filled only by the receiver in setUp, in the order the broadcasts arrive.
     */
    private final List<String> states = new ArrayList<>();

    @Before
    public void setUp() {
        host = new Host();
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        // Intent filter matching needs every category on a broadcast to appear in the filter, so
        // this lets broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
            }
        }, filter);
    }

    /**
     * The service is looked up again on each call, so after host is replaced (as in
     * theModesAreRememberedByTheNextLaunch) it refers to the new host.
     */
    private AudioService service() {
        return host.service(AudioService.class);
    }

    /**
     * The result is cast to whatever view type the caller assigns it to, so a wrong id fails at
     * the call site with a ClassCastException, or with null if the id is absent.
     */
    private <T extends View> T view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private RecyclerView list() {
        return view(R.id.recycler);
    }

    private void tapRow(int index) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so index
        // must be a row that is currently on screen.
        list().findViewHolderForAdapterPosition(index).itemView.performClick();
        host.run();
    }

    private void click(int id) {
        view(id).performClick();
        host.run();
    }

    private void menu(int id) {
        // Selects the item through the activity's shadow, the same path a user's menu choice
        // takes.
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    private void idle(int millis) {
        // Runs every main-looper task that falls due within millis of fake time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    /**
     * Checks the same state in three places: the service's playing flag, the playlist cursor and
     * the title shown on screen.
     */
    private void assertPlaying(int index) {
        assertTrue(service().isPlaying());
        assertEquals(index, service().getPlaylist().getCurrentIndex());
        assertEquals(TITLES.get(index), text(R.id.track_title));
    }

    private void assertShowing(int button) {
        assertEquals(View.VISIBLE, view(button).getVisibility());
        // Play and pause are shown one at a time: the named button must be VISIBLE and the other
        // GONE.
        assertEquals(View.GONE, view(button == R.id.play ? R.id.pause : R.id.play).getVisibility());
    }

    /**
     * Builds a Playlist from the four track arrays without starting any service, so advance and
     * shuffle can be tested on their own.
     */
    private Playlist tracks() {
        Resources res = host.app.getResources();
        return new Playlist.PlaylistExpander("p", "p").addTracks(res.getStringArray(R.array.Audio522785_track_files),
                res.getStringArray(R.array.Audio522785_track_titles),
                res.getStringArray(R.array.Audio522785_track_descriptions),
                res.getStringArray(R.array.Audio522785_track_types)).build();
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        screen = host.launch(null);
        // A fresh launch already starts track 0, so clearing here leaves only the transitions
        // caused by the tap.
        states.clear();
        tapRow(1);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertPlaying(1);
        assertShowing(R.id.pause);
        assertEquals("0:03", text(R.id.time_total));
        SeekBar bar = view(R.id.seekbar);
        // The seek bar's range is the track length in milliseconds.
        assertEquals(Host.TRACK_MILLIS, bar.getMax());
        idle(2000);
        // Integer division drops the sub-second part, so any progress from 2000 to 2999 passes.
        assertEquals(2, bar.getProgress() / 1000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void aFreshLaunchPlaysTrackZeroOrTheAutoPlayTrack() {
        screen = host.launch(null);
        assertPlaying(0);
        // Stops first, because a launch while a track plays keeps that track and would ignore
        // AutoPlayTrack.
        menu(R.id.stop);
        Intent extras = new Intent().putExtra("AutoPlayTrack", 2);
        screen = host.launch(extras);
        assertPlaying(2);
        // A fresh launch while a track plays leaves it playing
        screen = host.launch(null);
        assertPlaying(2);
    }

    @Test
    public void theNotificationReopensTheScreenWithoutRestartingPlayback() {
        screen = host.launch(null);
        tapRow(1);
        idle(1000);
        // The content intent of the last foreground notification must point back at Audio522785
        // and carry fromNotification=true.
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        Intent back = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio522785.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("fromNotification", false));
        states.clear();
        screen = host.launch(back);
        // No state broadcasts at all shows the player was not prepared again, and the position
        // still reads one second.
        assertTrue(states.isEmpty());
        assertEquals(1, service().getPosition() / 1000);
        assertPlaying(1);
        assertShowing(R.id.pause);
    }

    @Test
    public void pauseBlinksTheTimeUntilPlayResumesTheSameTrack() {
        screen = host.launch(null);
        tapRow(2);
        idle(1000);
        click(R.id.pause);
        assertTrue(service().isPaused());
        assertShowing(R.id.play);
        View time = view(R.id.time_current);
        // The paused time blinks on a 500 ms cycle: hidden after the first 500 ms, shown after the
        // next.
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        idle(500);
        click(R.id.play);
        assertPlaying(2);
        // The 1500 ms spent paused did not move the position.
        assertEquals(1, service().getPosition() / 1000);
        assertShowing(R.id.pause);
        assertEquals(View.VISIBLE, time.getVisibility());
        idle(1000);
        // Once playing again the time stops blinking and stays visible.
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void stopFromTheMenuStopsAndBlanksTheTitle() {
        screen = host.launch(null);
        menu(R.id.stop);
        assertTrue(service().isStopped());
        assertEquals("", text(R.id.track_title));
        assertShowing(R.id.play);
    }

    @Test
    public void nextAndPreviousPlayWhilePlayingAndMoveTheCursorWhileStopped() {
        screen = host.launch(null);
        // While playing, next goes from 0 to 1, and prev twice goes 1 to 0 and then wraps to 2.
        click(R.id.next);
        assertPlaying(1);
        click(R.id.prev);
        click(R.id.prev);
        assertPlaying(2);
        menu(R.id.stop);
        // While stopped at 2, next only moves the activated row (wrapping to 0), prev twice goes 0
        // to 2 to 1, and play then starts from that cursor.
        click(R.id.next);
        assertTrue(list().findViewHolderForAdapterPosition(0).itemView.isActivated());
        click(R.id.prev);
        click(R.id.prev);
        assertTrue(service().isStopped());
        assertTrue(list().findViewHolderForAdapterPosition(1).itemView.isActivated());
        click(R.id.play);
        assertPlaying(1);
    }

    @Test
    public void draggingTheSeekBarSeeksAndThePositionBroadcastMovesTheBar() {
        screen = host.launch(null);
        SeekBar bar = view(R.id.seekbar);
        // Calls the listener directly with fromUser=true, as a drag would: 1500 ms must reach the
        // service and the bar, and 1500/1000 shows as 0:01.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        host.run();
        assertEquals(1500, service().getPosition());
        assertEquals(1500, bar.getProgress());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void theRepeatButtonAndSubmenuSetTheMode() {
        screen = host.launch(null);
        String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
        RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
        // Starting from OFF, each button press cycles ONE_TRACK, ALL_TRACKS, OFF and shows the
        // matching toast.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service().getRepeatMode());
        }
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        // The submenu items set each mode directly rather than cycling.
        for (int i = 0; i < 3; i++) {
            menu(items[i]);
            assertEquals(modes[i], service().getRepeatMode());
        }
    }

    @Test
    public void atATracksEndTheRepeatModeChoosesWhatPlays() {
        screen = host.launch(null);
        // With repeat off, the end of track 0 moves on to 1, and the end of the last track (2)
        // stops playback.
        idle(Host.TRACK_MILLIS);
        assertPlaying(1);
        tapRow(2);
        idle(Host.TRACK_MILLIS);
        assertTrue(service().isStopped());

        // One press gives ONE_TRACK, so the end of track 2 prepares and plays track 2 again.
        click(R.id.indicator_repeat);
        tapRow(2);
        states.clear();
        idle(Host.TRACK_MILLIS);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertPlaying(2);

        // A second press gives ALL_TRACKS, so the end of track 2 wraps to track 0.
        click(R.id.indicator_repeat);
        idle(Host.TRACK_MILLIS);
        assertPlaying(0);
    }

    @Test
    public void shufflePlaysEachTrackOnceInTheDrawnOrderWhileTheListKeepsItsOwn() {
        screen = host.launch(null);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(ShuffleMode.SHUFFLE, service().getShuffleMode());
        // originalItems holds the drawn play order, while the list keeps TITLES order.
        List<AudioItem> order = service().getPlaylist().originalItems;
        // Two presses set ALL_TRACKS, so playback wraps past the end of the drawn order instead of
        // stopping.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        List<AudioItem> played = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            idle(Host.TRACK_MILLIS);
            played.add(service().getCurrentItem());
        }
        // Playback can start anywhere in the drawn order; for example, if first is 2 the expected
        // sequence is order[2], order[0], order[1].
        int first = order.indexOf(played.get(0));
        for (int i = 0; i < 3; i++) {
            assertSame(order.get((first + i) % 3), played.get(i));
        }
        assertEquals(3, new HashSet<>(played).size());
        for (int i = 0; i < 3; i++) {
            assertEquals(TITLES.get(i), ((TextView) list().findViewHolderForAdapterPosition(i).itemView
                    .findViewById(android.R.id.text1)).getText().toString());
        }

        // The button and the two submenu items toggle shuffle just as they do repeat.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(ShuffleMode.SEQUENTIAL, service().getShuffleMode());
        menu(R.id.shuffle_mode_on);
        assertEquals(ShuffleMode.SHUFFLE, service().getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(ShuffleMode.SEQUENTIAL, service().getShuffleMode());
    }

    @Test
    public void theModesAreRememberedByTheNextLaunch() {
        screen = host.launch(null);
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        menu(R.id.stop);
        // A new host and a fresh launch must still find the modes set before the stop.
        host = new Host();
        screen = host.launch(null);
        assertEquals(ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals(RepeatMode.ONE_TRACK, service().getRepeatMode());
    }

    @Test
    public void aRememberedShuffleDrawsAnOrderForAPlaylistLoadedFromItsFile() throws Exception {
        // Puts SHUFFLE into the preferences before launch, so the mode comes from preferences
        // while the tracks come from the saved file.
        host.app.getSharedPreferences(PREFIX + "AudioActivity", 0).edit().putString("PLAYLIST_MODE", "SHUFFLE").commit();
        // Twelve tracks make a draw that matches file order a 1 in 12! (479001600) chance, so the
        // inequality at the end practically never fails by luck.
        String[] files = new String[12];
        String[] titles = new String[12];
        String[] types = new String[12];
        for (int i = 0; i < 12; i++) {
            files[i] = "tone_low.wav";
            titles[i] = "Tone " + i;
            types[i] = "asset";
        }
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("Audio522785/playlist_0", "Saved")
                .addTracks(files, titles, titles, types).build()).save(host.app, "Audio522785_playlist.json");
        screen = host.launch(null);
        Playlist playlist = service().getPlaylist();
        assertEquals(12, playlist.size());
        assertEquals(new HashSet<>(playlist.items), new HashSet<>(playlist.originalItems));
        assertFalse(playlist.items.equals(playlist.originalItems));
    }

    @Test
    public void aTrackThePlayerRefusesShowsTheErrorAsNowPlaying() {
        screen = host.launch(null);
        // A provider that returns null makes the shadow player refuse every source, so the tap
        // must end stopped, with the error shown in place of the title.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        tapRow(1);
        assertEquals("Unable to play Middle tone", text(R.id.track_title));
        assertTrue(service().isStopped());
        assertShowing(R.id.play);
    }

    @Test
    public void advanceFollowsTheRepeatMode() {
        Playlist playlist = tracks();
        playlist.setCurrentIndex(1);
        // Repeat is off by default: END_OF_TRACK moves 1 to 2, returns false at the last track,
        // MANUAL wraps 2 to 0, and moveToPrevious wraps 0 to 2.
        assertTrue(playlist.advance(AdvanceReason.END_OF_TRACK));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.advance(AdvanceReason.END_OF_TRACK));
        assertTrue(playlist.advance(AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.moveToPrevious());
        assertEquals(2, playlist.getCurrentIndex());

        // ONE_TRACK keeps the cursor on END_OF_TRACK, but a MANUAL advance still moves on.
        playlist.repeatMode = RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(AdvanceReason.END_OF_TRACK));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        // ALL_TRACKS wraps the last track to 0 on END_OF_TRACK.
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        assertTrue(playlist.advance(AdvanceReason.END_OF_TRACK));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffledPlaylistsAdvanceInTheDrawnOrder() {
        Playlist playlist = tracks();
        // Copied before shuffling, to prove later that items keeps its display order.
        List<AudioItem> display = new ArrayList<>(playlist.items);
        playlist.shuffleMode = ShuffleMode.SHUFFLE;
        playlist.shuffle();
        List<AudioItem> order = playlist.originalItems;
        assertEquals(new HashSet<>(display), new HashSet<>(order));
        // The cursor is an index into items, so it starts at the display position of the first
        // drawn track.
        playlist.setCurrentIndex(display.indexOf(order.get(0)));
        for (int i = 1; i < 3; i++) {
            assertTrue(playlist.advance(AdvanceReason.END_OF_TRACK));
            assertSame(order.get(i), playlist.getCurrentItem());
        }
        // The end of the drawn order stops with repeat off, and moveToPrevious steps back through
        // the drawn order, not through the display order.
        assertFalse(playlist.advance(AdvanceReason.END_OF_TRACK));
        assertTrue(playlist.moveToPrevious());
        assertSame(order.get(1), playlist.getCurrentItem());
        assertEquals(display, playlist.items);
    }
}
