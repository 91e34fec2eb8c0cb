package com.torvalin.dangdutkoplocampursari;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached audio files, by item key (the track URL), kept in memory and saved to a file as JSON.
 * When more than capacity items are held, the oldest one is dropped and its file deleted; the
 * delete listener hears the result. The status listener hears every change of an item's state.
 */
class AudioCacheMap {
    interface DeleteListener {
        void onDeleteResult(String fromUri, String path, boolean success);
    }

    /**
     * With capacity 0 each new key drops the one before, so this map never holds more than one
     * item.
     */
    static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

    private final int capacity;
    /**
     * Kept in insertion order, so the oldest item is the first added. Lookups do not move an item.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private DeleteListener deleteListener;
    private CacheApi.StatusListener statusListener;

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    void setDeleteListener(DeleteListener listener) {
        deleteListener = listener;
    }

    void setStatusListener(CacheApi.StatusListener listener) {
        statusListener = listener;
    }

    /**
     * The cache folder: "audio_cache" in the app's cache folder, which the system names in
     * java.io.tmpdir when it starts the app.
     */
    String getCachePath() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /** Where the file of a URL goes in the cache folder. */
    String getSavePath(String url) {
        return new File(getCachePath(), AudioItem.getBaseName(url)).getPath();
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** True when the item is known and has a file path. */
    synchronized boolean containsItem(String key) {
        return getItemPath(key).length() > 0;
    }

    /**
     * Never null. An unknown key gives CacheItem.empty() and is not added, unlike with the
     * setters.
     */
    synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheState getState(String key) {
        return getCacheItem(key).state;
    }

    synchronized String getItemPath(String key) {
        return getCacheItem(key).path;
    }

    synchronized String getItemFileName(String key) {
        return getCacheItem(key).fileName;
    }

    synchronized void setStatus(String key, CacheItem.CacheState state) {
        // The listener fires only on a real change and is called while this map's lock is held.
        CacheItem item = item(key);
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    }

    synchronized void setFlag(String key, boolean cached) {
        item(key).isCached = cached;
    }

    synchronized void setPath(String key, String path) {
        CacheItem item = item(key);
        item.path = path;
        // The file name follows the path: "/c/audio_cache/x.mp3" gives "x.mp3".
        item.fileName = new File(path).getName();
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    synchronized void setProgressStatus(String key, int progress, CacheItem.CacheState state) {
        setProgress(key, progress);
        setStatus(key, state);
    }

    /** Takes over the items of the other map; they replace items with the same key. */
    void mergeFrom(AudioCacheMap other) {
        // Copies are made under the other map's lock and stored under this one. The two locks are
        // never held together, so two maps merging into each other cannot deadlock. A key already
        // here keeps its place in the order.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    /** The item of the key, added when missing (dropping the oldest item past the capacity). */
    private CacheItem item(final String key) {
        // Callers hold this map's lock. With capacity 3 and 3 items, a new key first drops the
        // oldest, so the map stays at 3.
        CacheItem item = items.get(key);
        if (item == null) {
            Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
            if (items.size() >= capacity && oldest.hasNext()) {
                final String oldKey = oldest.next().getKey();
                final String path = items.get(oldKey).path;
                oldest.remove();
                // The file is deleted in the background. The listener hears the result later,
                // outside this lock.
                if (path.length() > 0 && new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean success) {
                            if (deleteListener != null) {
                                deleteListener.onDeleteResult(oldKey, path, success);
                            }
                        }
                    }).execute(path);
                }
            }
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Writes the map to the file as JSON (through a temporary file, so readers never see half). */
    synchronized void save(File file) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject().put("key", entry.getKey()).put("path", item.path)
                    .put("cached", item.isCached).put("state", item.state.name())
                    .put("progress", item.progress));
        }
        // If the rename fails, the temporary file stays behind and the old file is left as it was.
        File tmp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write(new JSONObject().put("items", array).toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!tmp.renameTo(file)) {
            throw new IOException("Cannot write " + file);
        }
    }

    /** Reads a map written by save. */
    static AudioCacheMap load(File file, int capacity) throws IOException, JSONException {
        // The whole file is read at once. readFully throws when the file is shorter than its
        // length said.
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        JSONArray array = new JSONObject(new String(data, StandardCharsets.UTF_8)).getJSONArray("items");
        // The capacity holds while loading. Past it, the earliest saved items are dropped and
        // their files deleted, unheard, since there is no delete listener. No status listener is
        // set yet, so loading reports no changes.
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            String key = o.getString("key");
            map.setPath(key, o.getString("path"));
            map.setFlag(key, o.getBoolean("cached"));
            map.setProgressStatus(key, o.getInt("progress"), CacheItem.CacheState.valueOf(o.getString("state")));
        }
        return map;
    }
}
