package com.torvalin.dangdutkoplocampursari;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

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

/**
 * A list of tracks with a cursor (the current track), the shuffle and repeat modes and a shuffle
 * order. PlaylistExpander builds one at once from the four track arrays; Expander does the same on
 * the playlist manager's worker thread; Archive saves one as JSON to a private file and loads it
 * back.
 */
class Playlist {

    private static final String TAG = "Playlist";

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: the user asked for the next track; AUTOMATIC: the current one ended. */
    enum TrackAdvance { MANUAL, AUTOMATIC }

    /** Where the tracks come from: AUTOMATIC = the section's track arrays. */
    enum PlaylistSource { AUTOMATIC }

    String id;
    String playlistId;
    String name;
    String folder;
    String className;
    String version;
    String description;
    String type;
    long timestamp;
    PlaylistSource source;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    List<Integer> shuffleOrder = new ArrayList<>();
    List<AudioItem> items = new ArrayList<>();
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * setCurrentIndex keeps this at -1 or at a valid index. Changing items directly can leave it
     * past the end.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /** The playlist that archive.load(..) read (the context is the caller's, not needed here). */
    Playlist(Archive archive, Context context) {
        // The playlist is read from the archive's field; the context is not used.
        Playlist p = archive.playlist;
        if (p == null) {
            throw new IllegalStateException("the archive holds no playlist");
        }
        id = p.id;
        playlistId = p.playlistId;
        name = p.name;
        folder = p.folder;
        className = p.className;
        version = p.version;
        description = p.description;
        type = p.type;
        timestamp = p.timestamp;
        source = p.source;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        // The lists are new, so changes do not reach the archive's playlist; the AudioItem objects
        // themselves are shared. playerState is not copied and stays Stopped.
        shuffleOrder = new ArrayList<>(p.shuffleOrder);
        items = new ArrayList<>(p.items);
        currentIndex = p.currentIndex;
    }

    int size() {
        return items == null ? 0 : items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /** Null for an invalid index. */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** Null for an invalid index. */
    String getTrackUrl(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    /** -1 when there is no current track. */
    int getCurrentIndex() {
        return currentIndex;
    }

    /** An invalid index leaves no current track (-1). */
    void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isCurrentTrack(int index) {
        // The check keeps isCurrentTrack(-1) false when there is no current track.
        return currentIndex != -1 && index == currentIndex;
    }

    /**
     * Moves the cursor to the next track and returns its index, or -1 (cursor kept) when there is
     * none. AUTOMATIC with ONE_TRACK gives the current track again. Follows shuffleOrder while
     * SHUFFLE; after the last, ALL_TRACKS wraps to the first of the order; with no current track,
     * the first of the order.
     */
    int next(TrackAdvance advance) {
        // ONE_TRACK repeats only when a track ends by itself; MANUAL still moves on.
        if (advance == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        return step(1);
    }

    /**
     * The rules of next(MANUAL) backwards: before the first, ALL_TRACKS wraps to the last of the
     * order, else -1; with no current track, the last of the order.
     */
    int previous() {
        return step(-1);
    }

    private int step(int direction) {
        List<Integer> order = order();
        int size = order.size();
        if (size == 0) {
            return -1;
        }
        // A current index that is -1 or missing from the order gives -1, which starts from the
        // first or the last position.
        int pos = order.indexOf(currentIndex);
        int target;
        if (pos == -1) {
            target = direction > 0 ? 0 : size - 1;
        } else {
            target = pos + direction;
            if (target < 0 || target >= size) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return -1;
                }
                // Wraps around the order: with size 5, position 4 + 1 gives 0, and position 0 - 1
                // gives 4.
                target = (target + size) % size;
            }
        }
        currentIndex = order.get(target);
        return currentIndex;
    }

    /** The play order: shuffleOrder while SHUFFLE (made anew when it does not fit), else 0..n-1. */
    private List<Integer> order() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Only the size is checked. A new shuffle rearranges the order, so the cursor's
            // position within it changes.
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // A new 0..n-1 list is built on every step.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /** shuffleOrder = a random order of every index. */
    void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /** The same playlist (same playlistId), possibly another object or version of it. */
    boolean isSameAs(Playlist other) {
        // Two playlists whose playlistId is null count as the same.
        return other != null && ObjectUtils.equal(playlistId, other.playlistId);
    }

    /** True when the context reports an active, connected network. */
    static boolean isExpandable(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Logs the playlist manager's current playlist. */
    static void logState() {
        Playlist p = Audio582741_PlaylistManager.getCurrentPlaylist();
        Log.d(TAG, p == null ? "no current playlist" : p.playlistId + ": " + p.size()
                + " tracks, current " + p.currentIndex + ", " + p.shuffleMode + ", " + p.repeatMode);
    }

    /** Track i of the four arrays; a missing title is the file's base name, a missing type AUDIO. */
    private static AudioItem track(String[] files, String[] titles, String[] descriptions,
            String[] trackTypes, int i) {
        // Any of the three optional arrays may be null or shorter than files; the missing entries
        // fall back to defaults.
        String title = titles != null && i < titles.length
                ? titles[i] : AudioItem.getBaseName(files[i]);
        String description = descriptions != null && i < descriptions.length
                ? descriptions[i] : "";
        AudioItem.Type type = AudioItem.Type.AUDIO;
        for (AudioItem.Type t : AudioItem.Type.values()) {
            // Only an exact, case-sensitive enum name is matched; any other value leaves AUDIO.
            if (trackTypes != null && i < trackTypes.length && t.name().equals(trackTypes[i])) {
                type = t;
            }
        }
        return new AudioItem(files[i], title, description, type);
    }

    /** Builds a playlist at once from the track arrays; id = playlistId = name. */
    static class PlaylistExpander {

        /** RESOURCES: the tracks come from the app's resource arrays. */
        enum ExpanderState { RESOURCES }

        String name;
        ExpanderState state;
        PlaylistSource source;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String className;
        private final List<AudioItem> items = new ArrayList<>();

        PlaylistExpander(Context context) {
        }

        void addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            // files must not be null. Each call appends, so repeated calls join the arrays.
            for (int i = 0; i < files.length; i++) {
                items.add(track(files, titles, descriptions, trackTypes, i));
            }
        }

        Playlist build() {
            Playlist p = new Playlist();
            p.id = name;
            p.playlistId = name;
            p.name = name;
            p.source = source;
            p.className = className;
            p.timestamp = System.currentTimeMillis();
            p.items.addAll(items);
            // A null mode keeps the default, SEQUENTIAL or OFF.
            if (repeatMode != null) {
                p.repeatMode = repeatMode;
            }
            if (shuffleMode != null) {
                p.shuffleMode = shuffleMode;
            }
            // The order is built after the items are added, so it covers every track.
            if (p.shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
            return p;
        }
    }

    /**
     * Expands a playlist from the track arrays on the caller's (worker) thread; cancel() from
     * another thread stops it between two tracks.
     */
    static class Expander {

        enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * volatile, so the worker sees a cancel made on another thread before the next track.
         */
        volatile State state = State.PENDING;
        String folder;
        String version;
        String description;
        String type;
        private final Playlist playlist = new Playlist();

        Expander(String playlistId, String name) {
            playlist.id = playlistId;
            playlist.playlistId = playlistId;
            playlist.name = name;
        }

        /**
         * Shares a lock with advance, so a state change cannot overwrite a CANCELLED that is being
         * set at the same moment.
         */
        synchronized void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        private synchronized void advance(State next) {
            if (state != State.CANCELLED) {
                state = next;
            }
        }

        /** Adds the tracks, checking for a cancel before each; create() then gives the result. */
        Expander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            advance(State.RUNNING);
            // On cancel, the tracks added so far stay in the playlist, but create() discards it.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.items.add(track(files, titles, descriptions, trackTypes, i));
            }
            advance(State.FINISHED);
            return this;
        }

        /** The expanded playlist, or null when cancelled. */
        Playlist create() {
            // A cancel that arrives after expand finished also discards the result.
            if (isCancelled()) {
                return null;
            }
            playlist.folder = folder;
            playlist.version = version;
            playlist.description = description;
            playlist.type = type;
            // source is always AUTOMATIC, and timestamp is the time of create, not of expand.
            playlist.source = PlaylistSource.AUTOMATIC;
            playlist.timestamp = System.currentTimeMillis();
            return playlist;
        }
    }

    /**
     * A playlist saved as JSON in the app's private file (openFileOutput / openFileInput).
     * state is written by the playlist manager too (CANCELLED from the main thread).
     */
    static class Archive {

        enum State { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        volatile State state = State.PENDING;
        /** The file's time of last change, read by load (set by save too). */
        long lastModified;
        private Playlist playlist;

        /** An archive to load. */
        Archive() {
        }

        /** An archive to save this playlist. */
        Archive(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        private void advance(State next) {
            if (state != State.CANCELLED) {
                state = next;
            }
        }

        void save(Context context, String name) throws IOException {
            advance(State.RUNNING);
            try {
                // Without a playlist, the save fails with state FAILED.
                if (playlist == null) {
                    throw new IOException("no playlist to save");
                }
                byte[] bytes = toJson(playlist).toString().getBytes("UTF-8");
                OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                // Read after the stream is closed, so it reflects this write.
                lastModified = context.getFileStreamPath(name).lastModified();
            } catch (JSONException e) {
                // FAILED is set directly, replacing even CANCELLED.
                state = State.FAILED;
                throw new IOException("cannot write playlist " + name, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            // After a cancel, a successful save leaves the state at CANCELLED.
            advance(State.FINISHED);
        }

        /**
         * Reads the file; FileNotFoundException when there is none, IOException (state FAILED)
         * when it cannot be read or is not a playlist. A cancel stops it between two tracks.
         */
        void load(Context context, String name) throws IOException {
            advance(State.RUNNING);
            File file = context.getFileStreamPath(name);
            String text;
            try {
                // FileNotFoundException is an IOException, so a missing file also leaves the state
                // FAILED.
                InputStream in = context.openFileInput(name);
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                    // Decoded only once all the bytes are read, so a multi-byte character split
                    // across two buffers stays intact.
                    text = bytes.toString("UTF-8");
                } finally {
                    in.close();
                }
                lastModified = file.lastModified();
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            try {
                Playlist p = fromJson(new JSONObject(text));
                // A null result means a cancel: the archive keeps its earlier playlist, the state
                // stays CANCELLED, and nothing is thrown.
                if (p != null) {
                    playlist = p;
                    advance(State.FINISHED);
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("malformed playlist file " + name, e);
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", p.id);
            json.put("playlistId", p.playlistId);
            json.put("name", p.name);
            json.put("folder", p.folder);
            json.put("className", p.className);
            json.put("version", p.version);
            json.put("description", p.description);
            json.put("type", p.type);
            json.put("timestamp", p.timestamp);
            // org.json drops a key that is put with null, so null fields are absent from the file
            // and optString(.., null) reads them back as null.
            json.put("source", p.source == null ? null : p.source.name());
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("currentIndex", p.currentIndex);
            json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject o = new JSONObject();
                o.put("url", item.url);
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("album", item.album);
                o.put("artist", item.artist);
                o.put("year", item.year);
                o.put("type", item.type == null ? null : item.type.name());
                items.put(o);
            }
            json.put("items", items);
            return json;
        }

        /** Null when cancelled; JSONException or IllegalArgumentException when malformed. */
        private Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = json.optString("id", null);
            p.playlistId = json.optString("playlistId", null);
            p.name = json.optString("name", null);
            p.folder = json.optString("folder", null);
            p.className = json.optString("className", null);
            p.version = json.optString("version", null);
            p.description = json.optString("description", null);
            p.type = json.optString("type", null);
            // 0 when the key is missing.
            p.timestamp = json.optLong("timestamp");
            String source = json.optString("source", null);
            p.source = source == null ? null : PlaylistSource.valueOf(source);
            // getString and getJSONArray throw when the key is missing, so the modes, items and
            // shuffleOrder are required.
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                if (isCancelled()) {
                    return null;
                }
                JSONObject o = items.getJSONObject(i);
                String type = o.optString("type", null);
                // Every track must have a url; type may be absent and is then null.
                AudioItem item = new AudioItem(o.getString("url"), o.optString("title", null),
                        o.optString("description", null),
                        type == null ? null : AudioItem.Type.valueOf(type));
                item.album = o.optString("album", null);
                item.artist = o.optString("artist", null);
                item.year = o.optString("year", null);
                p.items.add(item);
            }
            // Read after the items, so each index can be checked against the track count: with 3
            // tracks, the index 3 is refused.
            JSONArray order = json.getJSONArray("shuffleOrder");
            for (int i = 0; i < order.length(); i++) {
                int index = order.getInt(i);
                if (!p.isValidIndex(index)) {
                    throw new JSONException("shuffle order names no track: " + index);
                }
                p.shuffleOrder.add(index);
            }
            // Set last, against the loaded items; a missing or out-of-range index becomes -1.
            p.setCurrentIndex(json.optInt("currentIndex", -1));
            return p;
        }
    }
}
