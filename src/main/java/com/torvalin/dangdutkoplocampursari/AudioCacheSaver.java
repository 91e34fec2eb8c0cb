package com.torvalin.dangdutkoplocampursari;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Saves the cache map registered with AudioCacheService under ARG_FILENAME to the app's private
 * file of that name and broadcasts SAVED or ERROR with the file name. It is started as a
 * foreground service, so it shows a notification on the "audio_cache" channel while it works.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Puts the service in the foreground, as a service started with startForegroundService must. */
    static void startForeground(Service service, int id) {
        // AudioCacheUpdater uses this too, with id 2, so the two services' notifications stay
        // apart.
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
        service.startForeground(id, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called as soon as the service exists, before any intent is handled.
        startForeground(this, 1);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.ARG_FILENAME);
        // The map must be registered under this name. Otherwise nothing is written and the result
        // is ERROR.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        try {
            if (map != null) {
                // save holds the map's lock while writing, so changes to the map wait until the
                // file is done.
                map.save(getFileStreamPath(filename));
                result = "SAVED";
            }
        } catch (Exception e) {
            // result stays ERROR
        }
        // Receivers match on the action and must list CATEGORY_DEFAULT.
        Intent done = new Intent("com.torvalin.dangdutkoplocampursari.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.ARG_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
