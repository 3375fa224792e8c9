package com.cynelor.laguamysearch;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one playlist with the current track, the playing order and the modes. Built by a
 * PlaylistExpander from the track arrays, or from a PlaylistFileStore that loaded a saved file.
 */
public class Playlist {

    /** The asset folder that holds the shipped tracks; asset paths are relative to it. */
    public static final String ASSET_FOLDER = "tracks";

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    /** ONE_TRACK replays the track at its end; a manual move still goes on, like ALL_TRACKS. */
    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ExpandMode {AUTOMATIC}

    /** MANUAL for previous/next asked by the user, COMPLETED at the end of a track. */
    public enum AdvanceReason {MANUAL, COMPLETED}

    private static Random random;

    /** The application context through which the expander reads asset playlists. */
    private static Context appContext;

    public String id;
    public String key;
    public String name;
    public String folder;
    public String description;
    public String category;
    public String source;
    public List<AudioItem> items = new ArrayList<>();
    /** Item indices in playing order for SHUFFLE mode. */
    public List<Integer> shuffleOrder = new ArrayList<>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public String ownerClassName;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private int currentIndex = -1;

    private Playlist() {
    }

    /** The playlist that the store loaded. */
    public Playlist(PlaylistFileStore store, Context context) {
        keepContext(context);
        Playlist p = store.playlist;
        id = p.id;
        key = p.key;
        name = p.name;
        folder = p.folder;
        description = p.description;
        category = p.category;
        source = p.source;
        items = new ArrayList<>(p.items);
        shuffleOrder = new ArrayList<>(p.shuffleOrder);
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        expandMode = p.expandMode;
        ownerClassName = p.ownerClassName;
        currentIndex = p.currentIndex;
    }

    private static void keepContext(Context context) {
        appContext = context.getApplicationContext();
    }

    /** Makes the shared random source that shuffle() draws its orders from, once. */
    public static synchronized void prepare() {
        if (random == null) {
            random = new Random();
        }
    }

    /** True when a track type of Audio571694_track_types is a playlist, so the list must be expanded. */
    public static boolean isExpandable(Context context) {
        keepContext(context);
        String[] types = context.getResources().getStringArray(R.array.Audio571694_track_types);
        for (String type : types) {
            if (AudioItem.StreamSource.fromWord(type, null) == AudioItem.StreamSource.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /** The item at index, or null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemPath(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.path : null;
    }

    /** The current track's index, -1 for none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Whether other is this playlist, perhaps in another instance or state: the ids match. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /** A new random playing order of all tracks that starts with the current track. */
    public void shuffle() {
        prepare();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    /**
     * Moves to the next track of the playing order by the repeat mode: ONE_TRACK stays on the
     * current track when it COMPLETED, ALL_TRACKS (and ONE_TRACK moved by hand) wraps from the
     * last track to the first, OFF has no track after the last.
     *
     * @return the new current index, or -1 when there is no next track (the index stays).
     */
    public int advance(AdvanceReason reason) {
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        return step(1);
    }

    /**
     * Moves to the previous track of the playing order: before the first, ALL_TRACKS and
     * ONE_TRACK wrap to the last, OFF has none.
     *
     * @return the new current index, or -1 when there is no previous track (the index stays).
     */
    public int previous() {
        return step(-1);
    }

    private int step(int delta) {
        int n = size();
        if (n == 0) {
            return -1;
        }
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        if (shuffled && shuffleOrder.size() != n) {
            shuffle();
        }
        int position = 0;
        if (isValidIndex(currentIndex)) {
            position = (shuffled ? shuffleOrder.indexOf(currentIndex) : currentIndex) + delta;
            if (position < 0 || position >= n) {
                if (repeatMode == RepeatMode.OFF) {
                    return -1;
                }
                position = (position + n) % n;
            }
        }
        currentIndex = shuffled ? shuffleOrder.get(position) : position;
        return currentIndex;
    }

    /**
     * Makes a playlist from the four track arrays. The activity's form builds it at once (FIXED
     * state, or no tracks for the manager to fill); the manager's form expands the arrays: each
     * playlist entry is replaced by the tracks its .m3u lists, read from the assets or from its URL.
     */
    public static class PlaylistExpander {

        public enum ExpanderState {FIXED, PENDING, RUNNING, DONE, FAILED, CANCELLED}

        public String id;
        public String key;
        public String name;
        public String description;
        public String category;
        public String source;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public volatile ExpanderState state = ExpanderState.PENDING;

        private final List<AudioItem> items;

        public PlaylistExpander(Context context) {
            keepContext(context);
            items = new ArrayList<>();
        }

        public PlaylistExpander(String id, List<AudioItem> items) {
            this.id = id;
            this.items = new ArrayList<>(items);
        }

        /** The tracks as the arrays give them, one item an entry. */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            items.addAll(toItems(files, titles, descriptions, types));
        }

        private static List<AudioItem> toItems(String[] files, String[] titles, String[] descriptions, String[] types) {
            List<AudioItem> list = new ArrayList<>();
            for (int i = 0; i < files.length; i++) {
                list.add(new AudioItem(titles[i], descriptions[i], files[i],
                        AudioItem.StreamSource.fromWord(types[i], files[i])));
            }
            return list;
        }

        /**
         * Appends the arrays' tracks and replaces every playlist entry by the tracks it lists.
         * A playlist that cannot be read fails the expansion; cancel() stops it between entries
         * and lines.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!moveTo(ExpanderState.RUNNING)) {
                return this;
            }
            List<AudioItem> entries = new ArrayList<>(items);
            entries.addAll(toItems(files, titles, descriptions, types));
            List<AudioItem> expanded = new ArrayList<>();
            try {
                for (AudioItem entry : entries) {
                    if (isCancelled()) {
                        return this;
                    }
                    if (entry.streamSource == AudioItem.StreamSource.PLAYLIST) {
                        expanded.addAll(readPlaylist(entry));
                    } else {
                        expanded.add(entry);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                moveTo(ExpanderState.FAILED);
                return this;
            }
            items.clear();
            items.addAll(expanded);
            moveTo(ExpanderState.DONE);
            return this;
        }

        /**
         * Reads an .m3u: "#EXTINF:seconds,title" names the next track. Lines of an asset playlist
         * are asset paths (or URLs); lines of a remote one are resolved against its URL.
         */
        private List<AudioItem> readPlaylist(AudioItem entry) throws IOException {
            boolean remote = entry.isRemote();
            InputStream in;
            if (remote) {
                in = new URL(entry.path).openStream();
            } else {
                in = appContext.getAssets().open(ASSET_FOLDER + "/" + entry.path);
            }
            List<AudioItem> tracks = new ArrayList<>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String title = null;
                String line;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String path = remote ? new URL(new URL(entry.path), line).toString() : line;
                        tracks.add(new AudioItem(title != null ? title : line, "", path,
                                AudioItem.isRemotePath(path) ? AudioItem.StreamSource.URL : AudioItem.StreamSource.ASSET));
                        title = null;
                    }
                }
            } finally {
                reader.close();
            }
            return tracks;
        }

        /** Sets the state unless the expander was cancelled; false when it was. */
        private synchronized boolean moveTo(ExpanderState newState) {
            if (state == ExpanderState.CANCELLED) {
                return false;
            }
            state = newState;
            return true;
        }

        public synchronized void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * The playlist of the tracks so far, its first track current; null after a failed or
         * cancelled expansion. A missing id or key is taken from the other.
         */
        public Playlist build() {
            if (state == ExpanderState.FAILED || state == ExpanderState.CANCELLED) {
                return null;
            }
            Playlist p = new Playlist();
            p.id = id != null ? id : key;
            p.key = key != null ? key : p.id;
            p.name = name;
            p.folder = ASSET_FOLDER;
            p.description = description;
            p.category = category;
            p.source = source;
            p.items = new ArrayList<>(items);
            p.expandMode = expandMode;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.ownerClassName = ownerClassName;
            p.currentIndex = p.items.isEmpty() ? -1 : 0;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
            return p;
        }
    }

    /**
     * A playlist's file in the app's files: JSON with the time it was written ("timestamp").
     */
    public static class PlaylistFileStore {

        public enum FileState {IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED}

        public volatile FileState state = FileState.IDLE;
        /** When the file was written, in milliseconds since the epoch. */
        public long timestamp;

        Playlist playlist;

        public PlaylistFileStore() {
        }

        public PlaylistFileStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the file; FileNotFoundException when there is none. A file that is no playlist
         * leaves the state FAILED; a cancel while reading leaves it CANCELLED.
         */
        public void load(Context context, String filename) throws IOException {
            state = FileState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = null;
            try {
                in = context.openFileInput(filename);
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, n);
                }
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            } finally {
                if (in != null) {
                    in.close();
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject o = new JSONObject(bytes.toString("UTF-8"));
                timestamp = o.getLong("timestamp");
                playlist = fromJson(o);
                if (!isCancelled()) {
                    state = FileState.LOADED;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                state = FileState.FAILED;
            }
        }

        /** Writes the playlist as JSON stamped with the current time. */
        public void write(DataOutputStream os) throws IOException {
            timestamp = System.currentTimeMillis();
            try {
                os.write(toJson(playlist, timestamp).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
            JSONObject o = new JSONObject();
            o.put("timestamp", timestamp);
            o.put("id", p.id);
            o.put("key", p.key);
            o.put("name", p.name);
            o.put("folder", p.folder);
            o.put("description", p.description);
            o.put("category", p.category);
            o.put("source", p.source);
            o.put("ownerClassName", p.ownerClassName);
            o.put("shuffleMode", p.shuffleMode.name());
            o.put("repeatMode", p.repeatMode.name());
            o.put("expandMode", p.expandMode.name());
            o.put("currentIndex", p.currentIndex);
            JSONArray order = new JSONArray();
            for (Integer i : p.shuffleOrder) {
                order.put(i.intValue());
            }
            o.put("shuffleOrder", order);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject t = new JSONObject();
                t.put("title", item.title);
                t.put("description", item.description);
                t.put("path", item.path);
                t.put("artist", item.artist);
                t.put("album", item.album);
                t.put("year", item.year);
                t.put("streamSource", item.streamSource.name());
                tracks.put(t);
            }
            o.put("items", tracks);
            return o;
        }

        private static String text(JSONObject o, String name) throws JSONException {
            return o.isNull(name) ? null : o.getString(name);
        }

        private static Playlist fromJson(JSONObject o) throws JSONException {
            Playlist p = new Playlist();
            p.id = text(o, "id");
            p.key = text(o, "key");
            p.name = text(o, "name");
            p.folder = text(o, "folder");
            p.description = text(o, "description");
            p.category = text(o, "category");
            p.source = text(o, "source");
            p.ownerClassName = text(o, "ownerClassName");
            p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
            p.expandMode = ExpandMode.valueOf(o.getString("expandMode"));
            p.currentIndex = o.getInt("currentIndex");
            JSONArray order = o.getJSONArray("shuffleOrder");
            for (int i = 0; i < order.length(); i++) {
                p.shuffleOrder.add(order.getInt(i));
            }
            JSONArray tracks = o.getJSONArray("items");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(text(t, "title"), text(t, "description"), text(t, "path"),
                        AudioItem.StreamSource.valueOf(t.getString("streamSource")));
                item.artist = text(t, "artist");
                item.album = text(t, "album");
                item.year = text(t, "year");
                p.items.add(item);
            }
            return p;
        }
    }
}
