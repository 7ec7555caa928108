package com.Mimedex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a cursor and the modes that decide which track plays next. It is built
 * from the resource arrays by PlaylistExpander, and kept in a file by PlaylistLoader.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandPolicy { AUTOMATIC }

    /**
     * MANUAL is a press of next; END_OF_TRACK is a track that played to its end.
     */
    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    private static final Random random = new Random();

    public String playlistId;
    public String name;
    public String artist;
    public String album;
    public String genre;
    public String year;
    /**
     * Asset folder that holds the playlist's asset tracks.
     */
    public String audioFolder;
    public String sourceKey;
    public PlaylistExpander.ExpanderState sourceType;
    public ExpandPolicy expandPolicy = ExpandPolicy.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public int currentIndex = -1;
    /**
     * Display order.
     */
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Play order while shuffling: the same items as items, in the order that shuffle drew.
     */
    public List<AudioItem> originalItems = new ArrayList<>();
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * The screen that shows this playlist.
     */
    public String className;

    Playlist() {
    }

    /**
     * Takes over the playlist that the loader read. Only format 0 exists.
     */
    public Playlist(PlaylistLoader loader, Context context, byte format) {
        Playlist loaded = loader.playlist;
        playlistId = loaded.playlistId;
        name = loaded.name;
        artist = loaded.artist;
        album = loaded.album;
        genre = loaded.genre;
        year = loaded.year;
        audioFolder = loaded.audioFolder;
        sourceKey = loaded.sourceKey;
        sourceType = loaded.sourceType;
        expandPolicy = loaded.expandPolicy;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        currentIndex = loaded.currentIndex;
        items = loaded.items;
        originalItems = loaded.originalItems;
        className = loaded.className;
    }

    /**
     * Initializes the class, with the random source that shuffle draws from.
     */
    public static void ensureLoaded() {
    }

    /**
     * True when the screen that context is has a playlist file: "Audio522785" keeps
     * "Audio522785_playlist.json" in its private files.
     */
    public static boolean hasSavedPlaylist(Context context) {
        return new File(context.getFilesDir(), context.getClass().getSimpleName() + "_playlist.json").exists();
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isPlayable(int index) {
        AudioItem item = getItem(index);
        return item != null && item.url != null && item.url.length() > 0;
    }

    /**
     * The key of a track in the audio cache is its URL.
     */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /**
     * Two playlists are the same when they have the same id, whatever their items.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && playlistId != null && playlistId.equals(other.playlistId);
    }

    public void shuffle() {
        originalItems = new ArrayList<>(items);
        Collections.shuffle(originalItems, random);
    }

    /**
     * Moves the cursor to the track that plays next. At a track's end, ONE_TRACK plays it again,
     * ALL_TRACKS wraps after the last track, and OFF returns false after the last track, which
     * stops playback. A manual advance always moves on, wrapping.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<AudioItem> order = playOrder();
        int next = positionInOrder(order) + 1;
        if (next >= order.size()) {
            if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.OFF) {
                return false;
            }
            next = 0;
        }
        currentIndex = items.indexOf(order.get(next));
        return true;
    }

    /**
     * Moves the cursor to the track before the current one in play order, wrapping to the last.
     */
    public boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        List<AudioItem> order = playOrder();
        int previous = positionInOrder(order) - 1;
        if (previous < 0) {
            previous = order.size() - 1;
        }
        currentIndex = items.indexOf(order.get(previous));
        return true;
    }

    /**
     * The shuffled order while shuffling, as long as it holds the same number of items.
     */
    private List<AudioItem> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE && originalItems != null && originalItems.size() == items.size()) {
            return originalItems;
        }
        return items;
    }

    private int positionInOrder(List<AudioItem> order) {
        return isValidIndex(currentIndex) ? order.indexOf(items.get(currentIndex)) : -1;
    }

    /**
     * Builds a playlist from the track arrays. cancel() may come from another thread while
     * addTracks runs.
     */
    public static class PlaylistExpander {
        /**
         * PENDING until addTracks runs; ARRAYS names the arrays as a playlist's source type.
         */
        public enum ExpanderState { PENDING, RUNNING, ARRAYS, CANCELLED, FINISHED }

        public String key;
        public String name;
        public ExpandPolicy expandPolicy = ExpandPolicy.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        public ExpanderState sourceType;
        public String artist;
        public String album;
        public String genre;
        public String year;
        public volatile ExpanderState state = ExpanderState.PENDING;
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * A playlist named after the app.
         */
        public PlaylistExpander(Context context) {
            this(null, context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        }

        public PlaylistExpander(String id, String name) {
            this.key = id;
            this.name = name;
        }

        /**
         * Adds one track for each file, with the title, description and type at the same index.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == ExpanderState.PENDING) {
                state = ExpanderState.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem item = new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.fromType(types[i]));
                item.artist = artist;
                item.album = album;
                item.year = year;
                items.add(item);
            }
            return this;
        }

        /**
         * The playlist's asset tracks are in the assets' "audio" folder.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.playlistId = key;
            playlist.sourceKey = key;
            playlist.name = name;
            playlist.artist = artist;
            playlist.album = album;
            playlist.genre = genre;
            playlist.year = year;
            playlist.audioFolder = "audio";
            playlist.sourceType = sourceType;
            playlist.expandPolicy = expandPolicy;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.className = className;
            playlist.items = new ArrayList<>(items);
            playlist.originalItems = new ArrayList<>(items);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            if (!isCancelled()) {
                state = ExpanderState.FINISHED;
            }
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, CANCELLED, FAILED, DONE }

        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the file was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException when it can't
         * be read as a playlist. A cancel leaves the state CANCELLED and reads nothing more.
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist read = new Playlist();
                read.playlistId = json.optString("playlistId", null);
                read.name = json.optString("name", null);
                read.artist = json.optString("artist", null);
                read.album = json.optString("album", null);
                read.genre = json.optString("genre", null);
                read.year = json.optString("year", null);
                read.audioFolder = json.optString("audioFolder", null);
                read.sourceKey = json.optString("sourceKey", null);
                read.className = json.optString("className", null);
                if (json.has("sourceType")) {
                    read.sourceType = PlaylistExpander.ExpanderState.valueOf(json.getString("sourceType"));
                }
                read.expandPolicy = ExpandPolicy.valueOf(json.getString("expandPolicy"));
                read.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                read.currentIndex = json.getInt("currentIndex");
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    AudioItem audioItem = new AudioItem(item.getString("url"), item.optString("title", null),
                            item.optString("description", null), AudioItem.Source.valueOf(item.getString("source")));
                    audioItem.artist = item.optString("artist", null);
                    audioItem.album = item.optString("album", null);
                    audioItem.year = item.optString("year", null);
                    read.items.add(audioItem);
                }
                // The play order is kept as indexes into items
                JSONArray order = json.getJSONArray("order");
                for (int i = 0; i < order.length(); i++) {
                    read.originalItems.add(read.items.get(order.getInt(i)));
                }
                timestamp = json.getLong("timestamp");
                playlist = read;
                state = LoaderState.DONE;
            } catch (JSONException | IllegalArgumentException | IndexOutOfBoundsException e) {
                state = LoaderState.FAILED;
                throw new IOException("Not a playlist: " + filename, e);
            } finally {
                in.close();
            }
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                json.put("playlistId", playlist.playlistId);
                json.put("name", playlist.name);
                json.put("artist", playlist.artist);
                json.put("album", playlist.album);
                json.put("genre", playlist.genre);
                json.put("year", playlist.year);
                json.put("audioFolder", playlist.audioFolder);
                json.put("sourceKey", playlist.sourceKey);
                json.put("className", playlist.className);
                if (playlist.sourceType != null) {
                    json.put("sourceType", playlist.sourceType.name());
                }
                json.put("expandPolicy", playlist.expandPolicy.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem audioItem : playlist.items) {
                    JSONObject item = new JSONObject();
                    item.put("url", audioItem.url);
                    item.put("title", audioItem.title);
                    item.put("description", audioItem.description);
                    item.put("artist", audioItem.artist);
                    item.put("album", audioItem.album);
                    item.put("year", audioItem.year);
                    item.put("source", audioItem.source.name());
                    items.put(item);
                }
                json.put("items", items);
                JSONArray order = new JSONArray();
                for (AudioItem audioItem : playlist.originalItems) {
                    order.put(playlist.items.indexOf(audioItem));
                }
                json.put("order", order);
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Could not write " + filename, e);
            }
        }
    }
}
