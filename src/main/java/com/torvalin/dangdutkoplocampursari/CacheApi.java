package com.torvalin.dangdutkoplocampursari;

/**
 * What the audio cache offers its clients.
 */
interface CacheApi {
    /** Told of every change of an item's state. */
    interface StatusListener {
        /**
         * Called on each change; status is the state the item with this key has just taken.
         */
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
