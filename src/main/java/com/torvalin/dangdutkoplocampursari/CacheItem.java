package com.torvalin.dangdutkoplocampursari;

/**
 * One entry of an audio cache map: where the cached file is, whether it is complete, and what the
 * app is doing with it.
 */
class CacheItem {
    enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, STOPPED, PAUSED, CANCELLED, ERROR, READY }

    /**
     * One instance serves every missing key, so a caller must copy() it before changing a field,
     * or every later lookup would see the change.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** True once the whole file is in the cache folder. */
    boolean isCached;
    /** The file's name in the cache folder, "" when none. */
    String fileName = "";
    /** The full path of the cached file, "" when none. */
    String path = "";
    /** Download progress in percent. */
    int progress;
    CacheState state = CacheState.NONE;

    /**
     * A field-by-field copy; the two strings are shared, which is harmless because String is
     * immutable.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.isCached = isCached;
        item.fileName = fileName;
        item.path = path;
        item.progress = progress;
        item.state = state;
        return item;
    }

    /** The shared item returned for keys that are not in a map. */
    static CacheItem empty() {
        return EMPTY;
    }
}
