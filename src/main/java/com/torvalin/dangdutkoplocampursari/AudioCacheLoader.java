/*
 * Each request names a private file; an existing file is parsed by AudioCacheMap.load at the
 * service's default capacity and registered under the same name, and the outcome is posted by
 * local broadcast.
 */
package com.torvalin.dangdutkoplocampursari;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Loads the cache map saved in the app's private file ARG_FILENAME, registers it with
 * AudioCacheService under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR, echoing the
 * file name and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    static final String ARG_MERGE_AND_DELETE = "com.torvalin.dangdutkoplocampursari.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.ARG_FILENAME);
        String result = "LOADED";
        // A null or empty name never reaches getFileStreamPath and is reported as FILE_NOT_FOUND,
        // the same as a name whose file does not exist.
        File file = filename != null && filename.length() > 0 ? getFileStreamPath(filename) : null;
        if (file == null || !file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerCache(filename,
                        AudioCacheMap.load(file, AudioCacheService.getDefaultCapacity()));
            } catch (Exception e) {
                result = "ERROR";
            }
        }
        // The result ends the action, for example "...AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        // the merge flag is echoed as received, false when the request had none.
        Intent done = new Intent("com.torvalin.dangdutkoplocampursari.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.ARG_FILENAME, filename)
                .putExtra(ARG_MERGE_AND_DELETE, intent.getBooleanExtra(ARG_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
