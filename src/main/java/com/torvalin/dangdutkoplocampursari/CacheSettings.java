package com.torvalin.dangdutkoplocampursari;

/**
 * The cache settings. The app has no setting for automatic downloads, so tracks are fetched into
 * the cache only when asked for.
 */
class CacheSettings {
    static boolean isAutoDownloadEnabled() {
        // Fixed at false, so a caller that checks it never starts a download on its own.
        return false;
    }
}
