package com.torvalin.dangdutkoplocampursari;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Marks one downloaded item (ARG_KEY, ARG_PATH) cached in the cache file ARG_AUDIO_CACHE_FILENAME,
 * which is not the current cache: in its registered map when there is one, else in the map read
 * from the file (or a new one), and saves it to that file. Broadcasts SAVED or ERROR with the
 * request's extras (key, path, autoplay). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Id 2 keeps this notification apart from the saver's id 1.
        AudioCacheSaver.startForeground(this, 2);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.ARG_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.ARG_KEY);
        String result = "SAVED";
        try {
            File file = getFileStreamPath(filename);
            // A registered map is changed in place, so the running cache sees the item even when
            // saving fails.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                // A file that exists but cannot be read gives ERROR. A missing file starts an
                // empty map.
                map = file.exists() ? AudioCacheMap.load(file, AudioCacheService.getDefaultCapacity())
                        : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            }
            map.setPath(key, intent.getStringExtra(AudioCacheService.ARG_PATH));
            map.setFlag(key, true);
            // Progress 100 together with DOWNLOADED marks the download as finished.
            map.setProgressStatus(key, 100, CacheItem.CacheState.DOWNLOADED);
            map.save(file);
        } catch (Exception e) {
            result = "ERROR";
        }
        Intent done = new Intent("com.torvalin.dangdutkoplocampursari.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
