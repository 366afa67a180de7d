package com.garbevik.thecranberries;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index and the play modes. It travels as one object
 * (the playlist managers' static slot, the service binder) and is saved as JSON by PlaylistStore.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * AUTOMATIC means the track ended; MANUAL is the user's skip.
     */
    public enum AdvanceReason {
        MANUAL, AUTOMATIC
    }

    public enum PlaylistAutoMode {
        AUTOMATIC
    }

    private static final String TAG = "Playlist";

    private static Random random;

    /**
     * The expander key, e.g. "Audio232869/playlist_715442_547916_232869"; also the PLAYLIST_ID
     * extra.
     */
    public String id;
    public String name;
    /**
     * The asset sub-folder of the tracks; null or "" is the assets root.
     */
    public String folder;
    public String description;
    public String author;
    public String category;
    public String version;
    public PlaylistAutoMode autoMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Never null: the screens save its name.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * The owning activity.
     */
    public String className;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;

    /**
     * Sets up the shared shuffle source; calling it again does nothing.
     */
    public static synchronized void init() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when a row of the arrays is a podcast feed, which only the playlist manager can expand
     * (over the network). Otherwise a screen builds the playlist at once from the arrays.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        for (String type : context.getResources().getStringArray(typesArrayRes)) {
            if (AudioItem.TrackType.parse(type) == AudioItem.TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /**
     * Null for an index out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * The index is valid and is the current one.
     */
    public boolean isPlayableIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * -1 when no track is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Items are the same when their uris are (AudioItem.isSameAs).
     */
    public int indexOf(AudioItem item) {
        return (item != null) ? indexOfUri(item.uri) : -1;
    }

    public int indexOfUri(String uri) {
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same instance.
     */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /**
     * The same uris in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            String uri = items.get(i).uri;
            if (uri == null ? other.items.get(i).uri != null : !uri.equals(other.items.get(i).uri)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Puts the tracks in a random order. The current track stays current and moves to the top, so
     * the rest all follow it.
     */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        shuffleItems(current);
        currentIndex = (current != null) ? 0 : -1;
    }

    /**
     * Only swaps items: the list keeps its size, so a thread reading it meanwhile (a screen's cache
     * sync task, the manager's save) does not fail.
     */
    private void shuffleItems(AudioItem first) {
        init();
        Collections.shuffle(items, random);
        if (first != null) {
            Collections.swap(items, 0, items.indexOf(first));
        }
    }

    /**
     * Steps back one track. The first track goes to the last only when all tracks repeat.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        } else {
            currentIndex = 0;
            return false;
        }
        return true;
    }

    /**
     * Moves to the next track. A track that ended is played again under ONE_TRACK. After the last
     * track the list starts over only under ALL_TRACKS, in a new random order when shuffling;
     * otherwise the index stays and the result is false.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                shuffleItems(null);
            }
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Builds a playlist from the four parallel track arrays of a screen. A podcast row is fetched
     * and replaced by its episodes; that is network work, for the playlist manager's worker
     * thread, and cancel() may stop it from another thread.
     */
    public static class PlaylistExpander {

        private static final int PENDING = 0;
        private static final int RUNNING = 1;
        private static final int DONE = 2;

        public String key;
        public PlaylistAutoMode autoMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        public String description;
        public String author;
        public String category;
        public String version;

        private String name;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile int state = PENDING;
        private volatile boolean cancelled;
        private boolean failed;

        /**
         * For a screen, which then sets the key and reads its arrays with withResources.
         */
        public PlaylistExpander(Context context) {
        }

        /**
         * For a playlist manager, from the seed playlist's id and name.
         */
        public PlaylistExpander(String id, String name) {
            this.key = id;
            this.name = name;
        }

        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes,
                                              int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /**
         * Adds one track per row; a podcast row adds one per episode enclosure of its feed. A feed
         * that cannot be fetched or parsed fails the expansion. Rows left when cancelled are not
         * read.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] types) {
            state = RUNNING;
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);

                if (type == AudioItem.TrackType.PODCAST) {
                    addPodcast(files[i]);
                } else {
                    AudioItem item = new AudioItem();
                    item.uri = files[i];
                    item.title = titles[i];
                    item.description = descriptions[i];
                    item.source = type;
                    items.add(item);
                }
            }
            state = DONE;
            return this;
        }

        private void addPodcast(String feedUrl) {
            HttpURLConnection feed = null;
            try {
                feed = (HttpURLConnection) new URL(feedUrl).openConnection();
                if (cancelled) {
                    return;
                }
                InputStream in = feed.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(in, null);
                    addEpisodes(parser);
                } finally {
                    in.close();
                }
            } catch (IOException | XmlPullParserException e) {
                if (!cancelled) {
                    Log.w(TAG, "Could not read the feed " + feedUrl, e);
                    failed = true;
                }
            } finally {
                if (feed != null) {
                    feed.disconnect();
                }
            }
        }

        /**
         * Each RSS item gives one track per enclosure, with the item's title and description.
         */
        private void addEpisodes(XmlPullParser parser) throws IOException, XmlPullParserException {
            boolean inItem = false;
            String title = null;
            String text = null;
            List<String> enclosures = new ArrayList<String>();

            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                 event = parser.next()) {
                String tag = parser.getName();

                if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(tag)) {
                        inItem = true;
                        title = null;
                        text = null;
                        enclosures.clear();
                    } else if (inItem && "title".equals(tag)) {
                        title = parser.nextText().trim();
                    } else if (inItem && "description".equals(tag)) {
                        text = parser.nextText().trim();
                    } else if (inItem && "enclosure".equals(tag)) {
                        String url = parser.getAttributeValue(null, "url");
                        if (url != null) {
                            enclosures.add(url);
                        }
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                    inItem = false;
                    for (String url : enclosures) {
                        AudioItem item = new AudioItem();
                        item.uri = url;
                        item.title = title;
                        item.description = text;
                        item.source = AudioItem.TrackType.PODCAST;
                        items.add(item);
                    }
                }
            }
        }

        /**
         * Null when a podcast feed could not be fetched or parsed; with no tracks it is the seed
         * playlist that a screen hands to its manager.
         */
        public Playlist build() {
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = key;
            playlist.name = name;
            playlist.folder = (key != null && key.indexOf('/') >= 0)
                    ? key.substring(0, key.indexOf('/')) : null;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.version = version;
            playlist.autoMode = autoMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.className = className;
            playlist.items.addAll(items);
            return playlist;
        }

        /**
         * Created and not started yet.
         */
        public boolean isPending() {
            return state == PENDING;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Stops the expansion from any thread, at the next piece of a feed being read. The worker
         * closes the feed itself: closing it from here could wait until the rest is read out.
         */
        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Saves a playlist as JSON in app-private storage and reads it back. The playlist manager sets
     * the state to CANCELLED from the main thread.
     */
    public static class PlaylistStore {

        public enum LoaderState {
            IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED
        }

        public volatile LoaderState state = LoaderState.IDLE;
        /**
         * The file's modification time in ms, set by open.
         */
        public long timestamp;

        private Playlist playlist;
        private String json;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException.
         */
        public void open(Context context, String file) throws IOException {
            state = LoaderState.LOADING;
            try {
                FileInputStream in = context.openFileInput(file);
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n >= 0 && !isCancelled(); n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                    }
                    json = out.toString("UTF-8");
                } finally {
                    in.close();
                }
                timestamp = context.getFileStreamPath(file).lastModified();
            } catch (IOException e) {
                fail();
                throw e;
            }
        }

        /**
         * The playlist of the file that open read.
         */
        public Playlist read(Context context) throws IOException {
            try {
                playlist = fromJson(new JSONObject(json));
            } catch (JSONException | RuntimeException e) {
                fail();
                throw new IOException("Not a playlist file", e);
            }
            if (!isCancelled()) {
                state = LoaderState.DONE;
            }
            return playlist;
        }

        public void save(Context context, String file) throws IOException {
            state = LoaderState.SAVING;
            try {
                byte[] bytes = toJson(playlist).toString().getBytes("UTF-8");
                FileOutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                fail();
                throw new IOException("Could not write the playlist", e);
            } catch (IOException e) {
                fail();
                throw e;
            }
            state = LoaderState.DONE;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        private void fail() {
            if (!isCancelled()) {
                state = LoaderState.FAILED;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("folder", playlist.folder);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("category", playlist.category);
            json.put("version", playlist.version);
            json.put("autoMode", (playlist.autoMode != null) ? playlist.autoMode.name() : null);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("playerState", playlist.playerState.name());
            json.put("className", playlist.className);
            json.put("currentIndex", playlist.currentIndex);

            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject row = new JSONObject();
                row.put("title", item.title);
                row.put("artist", item.artist);
                row.put("album", item.album);
                row.put("year", item.year);
                row.put("description", item.description);
                row.put("uri", item.uri);
                row.put("source", (item.source != null) ? item.source.name() : null);
                items.put(row);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = text(json, "id");
            playlist.name = text(json, "name");
            playlist.folder = text(json, "folder");
            playlist.description = text(json, "description");
            playlist.author = text(json, "author");
            playlist.category = text(json, "category");
            playlist.version = text(json, "version");
            String autoMode = text(json, "autoMode");
            playlist.autoMode = (autoMode != null) ? PlaylistAutoMode.valueOf(autoMode) : null;
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
            playlist.className = text(json, "className");
            playlist.currentIndex = json.getInt("currentIndex");

            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject row = items.getJSONObject(i);
                AudioItem item = new AudioItem();
                item.title = text(row, "title");
                item.artist = text(row, "artist");
                item.album = text(row, "album");
                item.year = text(row, "year");
                item.description = text(row, "description");
                item.uri = text(row, "uri");
                String source = text(row, "source");
                item.source = (source != null) ? AudioItem.TrackType.valueOf(source) : null;
                playlist.items.add(item);
            }
            return playlist;
        }

        /**
         * A null value is not written, so it comes back as null.
         */
        private static String text(JSONObject json, String name) throws JSONException {
            return json.isNull(name) ? null : json.getString(name);
        }
    }
}
