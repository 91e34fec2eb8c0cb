/*
 * Runs a bound and started Android service that owns the audio cache in use and coordinates
 * separate downloader, saver, loader and updater services around it. Requests arrive through
 * method calls or onStartCommand actions; they change the current AudioCacheMap and start the
 * worker services by intent. Worker results come back as local broadcasts to four inner receivers,
 * which update item states, pending-download bookkeeping and the foreground notification, then
 * rebroadcast under the AudioCache broadcast actions. A static registry maps cache filenames to
 * maps, so a map can be found again by name after this service is gone. The loading, saving and
 * pending-load names keep a load from overlapping a save of the same name, lastChangeTime against
 * lastSaveTime decides whether a save is needed, and activeDownloads counts foreground holds,
 * released with a save when it reaches zero.
 */
package com.torvalin.dangdutkoplocampursari;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public accessors below all read currentCache and fall back to false, an empty string or
 * CacheItem.empty() when it is null, which in this class happens only after onDestroy.
 */
public class AudioCacheService extends Service implements CacheApi {
    /**
     * Handles loader results. With the MERGE_AND_DELETE extra set, a loaded cache is folded into
     * the current one and its file removed; without it, only a result for currentFilename or
     * loadingFilename has any effect, and results for other names are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torvalin.dangdutkoplocampursari.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(ARG_FILENAME);
                // A missing or empty filename drops the LOADED broadcast entirely.
                if (filename != null && filename.length() > 0) {
                    boolean deleted = false;
                    if (intent.getBooleanExtra("com.torvalin.dangdutkoplocampursari.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache with the current one, then delete its file.
                        if (!filename.equals(currentFilename)) {
                            // The loaded map must already be in the registry under its filename;
                            // if it is not, nothing is merged, deleted is left false and no LOADED
                            // broadcast is sent.
                            AudioCacheMap map = getCache(filename);
                            if (map != null) {
                                map.setDeleteListener(mapDeleteListener);
                                map.setStatusListener(cacheStatusListener);
                                // Entries of the map currently in use go into the loaded map
                                // through mergeFrom, skipped when both are the same object or
                                // there is no current map.
                                if (map != currentCache && currentCache != null) {
                                    map.mergeFrom(currentCache);
                                }
                                // The merged map becomes current and is registered under
                                // currentFilename, not under the loaded name, so the current cache
                                // name now resolves to the merged map.
                                currentCache = map;
                                registerCache(currentFilename, currentCache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, the place the merged cache file is removed
                                // from.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // Deletion runs as a separate task and its result is ignored,
                                    // so the LOADED broadcast below does not wait for it.
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                            // Nothing to do after deleting the merged cache file.
                                        }
                                    }).execute(path);
                                }
                                // Marking the name makes isNotFound report true for it from now
                                // on, since its file is being deleted.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    // The merged name is dropped from the registry; its contents
                                    // now live only in the current map.
                                    cacheMaps.remove(filename);
                                }
                                deleted = true;
                            }
                        }
                        // LOADED is broadcast only after a real merge, so a merge request for the
                        // current name or for an unregistered map ends silently.
                        if (deleted) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        switchCache(filename, true);
                        // Clearing a pending request for the same name stops the saver receiver
                        // from starting a second load of a cache just loaded.
                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared after the switch so startLoader calls made during it are dropped
                        // as duplicates.
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        // A load of another file leaves its map in the registry for a later switch.
                        loadingFilename = "";
                    }
                }
            } else if ("com.torvalin.dangdutkoplocampursari.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the load in progress can be cancelled; a cancel for any other name, or for
                // a merge, is ignored.
                String filename = intent.getStringExtra(ARG_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.torvalin.dangdutkoplocampursari.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(ARG_FILENAME);
                // A missing file in a merge request only records the name as not found and sends
                // nothing; for a normal load of the name in progress it becomes a generic error.
                if (intent.getBooleanExtra("com.torvalin.dangdutkoplocampursari.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.torvalin.dangdutkoplocampursari.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(ARG_FILENAME);
                // Errors during a merge request stay silent; only the load in progress reports a
                // generic error and frees loadingFilename.
                if (!intent.getBooleanExtra("com.torvalin.dangdutkoplocampursari.extra.MERGE_AND_DELETE", false)
                    && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }
    /**
     * Handles results of AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * belonging to a cache file other than the current one. Results are keyed by the KEY extra,
     * and each outcome for a pending key releases one foreground hold.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torvalin.dangdutkoplocampursari.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra(ARG_KEY);
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra(ARG_PATH);
                    // Handle the autoplay intent if needed.
                    if (intent.getBooleanExtra(ARG_AUTOPLAY, false)) {
                        // The autoplay PendingIntent travels in the extras copied into the updater
                        // intent; a cancelled intent is skipped without error.
                        PendingIntent pendingIntent = intent.getParcelableExtra(ARG_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }
                    // Check if this key was pending.
                    if (isPendingDownload(fromUri)) {
                        // Emptied sets are replaced by null, the state isPendingDownload and
                        // addPendingDownload both expect.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Broadcast "downloaded".
                        broadcastDownloaded(fromUri, toPath);
                        // Leave the foreground state once no downloads are active.
                        activeDownloads -= 1;
                        // The count is clamped at zero so extra finishing broadcasts cannot push
                        // it negative; reaching zero saves unsaved changes and removes the
                        // download notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Broadcast "downloaded" anyway.
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.torvalin.dangdutkoplocampursari.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelling a key that is not pending changes nothing and sends no broadcast.
                String fromUri = intent.getStringExtra(ARG_KEY);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.torvalin.dangdutkoplocampursari.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Same bookkeeping as a cancel; no error broadcast is sent for updater failures.
                String fromUri = intent.getStringExtra(ARG_KEY);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Handles saver results. Each outcome for the name being saved clears savingFilename and
     * starts any load that startLoader deferred while that save ran.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torvalin.dangdutkoplocampursari.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(ARG_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Changes stamped before this moment count as saved, so hasUnsavedChanges
                    // stays false until the next status change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    // startLoader can now start, since savingFilename is empty, and the pending
                    // name is cleared either way.
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.torvalin.dangdutkoplocampursari.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(ARG_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save still releases a deferred load, so the load does not wait
                    // forever.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.torvalin.dangdutkoplocampursari.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(ARG_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // An error also releases the deferred load, with only a generic error
                    // broadcast.
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Handles FileDownloader broadcasts. The AUDIO_CACHE_FILENAME extra says which cache file
     * started the download; each event updates the current cache when that file is current or the
     * current cache already has the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra(ARG_AUDIO_CACHE_FILENAME);
            // A null or different cache filename makes this false, leaving only the hasItem test
            // to admit the event.
            boolean isCurrentFile = (cacheFilename != null && cacheFilename.equals(currentFilename));
            if ("com.torvalin.dangdutkoplocampursari.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(ARG_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // Events for keys unknown to the current cache are ignored here, so another
                    // cache file's download cannot add items to it.
                    if (isCurrentFile || currentCache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra(ARG_TO_PATH);
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // The key is already pending when download started it; adding it again
                        // leaves the set unchanged.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            // The action strings differ, so at most one of this branch and the DOWNLOADING branch
            // runs for an intent.
            if ("com.torvalin.dangdutkoplocampursari.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(ARG_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentCache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra(ARG_TO_PATH);
                        // Sets the flag that deleteCached clears after removing the file, then
                        // moves the item to DOWNLOADED.
                        currentCache.setFlag(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // Handle the autoplay intent if needed.
                        if (intent.getBooleanExtra(ARG_AUTOPLAY, false)) {
                            // The autoplay PendingIntent is fired only when the current cache took
                            // the event; a cancelled intent is ignored.
                            PendingIntent pendingIntent = intent.getParcelableExtra(ARG_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Check if this stopped the foreground.
                        boolean freeForeground = false;
                        // This must be decided before the key is removed from pendingDownloads
                        // below, since isPendingDownload reads that set.
                        if (isCurrentFile || isPendingDownload(fromUri)) {
                            freeForeground = true;
                        }
                        // Check if this key was pending.
                        if (pendingDownloads != null) {
                            // Removal happens whether or not the key was pending, and an emptied
                            // set is replaced by null.
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Broadcast "downloaded".
                        broadcastDownloaded(fromUri, toPath);
                        // Only downloads of the current file or of pending keys release a
                        // foreground hold; reaching zero saves changes and drops the notification.
                        if (freeForeground) {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download finished for another cache file is handed to AudioCacheUpdater,
                    // with all original extras plus the cache name, KEY and PATH; this runs
                    // whether or not the current cache took the event. Its result returns through
                    // AudioCacheUpdaterReceiver, which fires autoplay and releases a hold for
                    // pending keys.
                    if (!isCurrentFile) {
                        String toPath = intent.getStringExtra(ARG_TO_PATH);
                        if (cacheFilename != null && !cacheFilename.isEmpty()) {
                            if (fromUri != null && !fromUri.isEmpty()) {
                                if (toPath != null && !toPath.isEmpty()) {
                                    Intent updateIntent = new Intent("com.torvalin.dangdutkoplocampursari.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        updateIntent.putExtras(intent.getExtras());
                                    }
                                    updateIntent.putExtra(ARG_AUDIO_CACHE_FILENAME, cacheFilename);
                                    updateIntent.putExtra(ARG_KEY, fromUri);
                                    updateIntent.putExtra(ARG_PATH, toPath);
                                    // Started as a foreground service, so the updater is expected
                                    // to post its own foreground notification.
                                    ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                                }
                            }
                        }
                    }
                }
            } else if ("com.torvalin.dangdutkoplocampursari.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(ARG_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // Progress only rewrites the shared download notification; item state is not
                    // touched.
                    if (isCurrentFile || currentCache.hasItem(fromUri)) {
                        // Update progress.
                        long nBytes = intent.getLongExtra(ARG_PROGRESS_BYTES, 0);
                        // Missing byte counts default to zero, which gives an indeterminate-free
                        // empty bar below.
                        long nTotal = intent.getLongExtra(ARG_TOTAL_BYTES, 0);
                        String fn = intent.getStringExtra(ARG_TO_PATH);
                        if (fn != null) {
                            // Keeps the part after the last separator: "/music/a.mp3" gives
                            // "a.mp3". A backslash is tried only when there is no slash, and a
                            // name with neither is kept whole.
                            int n = fn.lastIndexOf('/');
                            if (n < 0) {
                                n = fn.lastIndexOf('\\');
                            }
                            if (n >= 0) {
                                fn = fn.substring(n + 1);
                            }
                        } else {
                            fn = "";
                        }
                        // The percentage is computed in long before the int cast: 512000 of
                        // 2048000 bytes gives 51200000 / 2048000 = 25. A total of zero or less
                        // sets max and progress to 0 and avoids division by zero.
                        Notification notification =
                                getDownloadNotificationBuilder()
                                        .setContentText(fn)
                                        .setProgress(nTotal > 0 ? 100 : 0, nTotal > 0 ? (int) (nBytes * 100 / nTotal) : 0, false)
                                        .build();
                        // The same id as startForeground, so this updates the foreground
                        // notification in place instead of adding one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.torvalin.dangdutkoplocampursari.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(ARG_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentCache.hasItem(fromUri)) {
                        // The item becomes CANCELLED and, for the current file or a pending key,
                        // one foreground hold is released; no cancel broadcast is sent here.
                        currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        // Check if this stopped the foreground.
                        boolean freeForeground = false;
                        if (isCurrentFile || isPendingDownload(fromUri)) {
                            freeForeground = true;
                        }
                        // Check if this key was pending.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (freeForeground) {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.torvalin.dangdutkoplocampursari.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(ARG_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentCache.hasItem(fromUri)) {
                        // The item becomes ERROR; a non-empty downloader message is forwarded with
                        // the key in the FILE extra, otherwise a generic error without a key is
                        // sent.
                        currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        // Forward the error.
                        String errorMsg = intent.getStringExtra(ARG_ERROR_MESSAGE);
                        if (errorMsg != null && errorMsg.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(ARG_ERROR_MESSAGE, errorMsg);
                            errorIntent.putExtra(ARG_FILE, fromUri);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        // Check if this stopped the foreground.
                        boolean freeForeground = false;
                        // Checked before the key leaves pendingDownloads, for the same reason as
                        // in the DOWNLOADED branch.
                        if (isCurrentFile || isPendingDownload(fromUri)) {
                            freeForeground = true;
                        }
                        // Check if this key was pending.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (freeForeground) {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Name of the cache in use; empty until switchCache sets it, and it is the registry key for
     * saves and loader results.
     */
    String currentFilename = "";
    /**
     * Set in onCreate; every broadcast method uses it, so none may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys with a download in flight; null rather than empty, which every removal path restores.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of startForegroundNotification calls not yet matched by a finished, cancelled or
     * failed download, never below zero.
     */
    private int activeDownloads;
    /**
     * Optional extra listener that cacheStatusListener calls after its own broadcast when it is
     * non-null.
     */
    private CacheApi.StatusListener statusListener;
    /**
     * Name being saved, or empty when no save runs; startSaver skips a second save of it and
     * startLoader defers loads of it.
     */
    private String savingFilename;
    /**
     * Wall-clock time of the last status change or loader merge, compared against lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * A load requested while the same name was being saved; the saver receiver starts it when the
     * save ends.
     */
    private String pendingLoadFilename = "";
    /**
     * Name being loaded, or empty; null until onCreate sets it.
     */
    private String loadingFilename;

    /**
     * Actions accepted by onStartCommand; START and SET_ITEM only start the service and do nothing
     * else.
     */
    public static final String ACTION_START = "com.torvalin.dangdutkoplocampursari.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.torvalin.dangdutkoplocampursari.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.torvalin.dangdutkoplocampursari.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.torvalin.dangdutkoplocampursari.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.torvalin.dangdutkoplocampursari.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.torvalin.dangdutkoplocampursari.AudioCache.action.DELETE";

    // broadcast signals
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.torvalin.dangdutkoplocampursari.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * Sent through the local broadcast manager with CATEGORY_DEFAULT, so receivers must include
     * that category in their filters.
     */
    public static final String BROADCAST_DOWNLOADING = "com.torvalin.dangdutkoplocampursari.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.torvalin.dangdutkoplocampursari.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "com.torvalin.dangdutkoplocampursari.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_CANCELLED = "com.torvalin.dangdutkoplocampursari.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_SAVED = "com.torvalin.dangdutkoplocampursari.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.torvalin.dangdutkoplocampursari.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_ERROR = "com.torvalin.dangdutkoplocampursari.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_STATUS_CHANGE = "com.torvalin.dangdutkoplocampursari.AudioCache.broadcast.STATUS_CHANGE";

    // intent data and extras
    public static final String ARG_FILENAME = "com.torvalin.dangdutkoplocampursari.extra.FILENAME";
    /**
     * Extra keys shared by the intents to worker services and by the broadcasts this service
     * sends.
     */
    public static final String ARG_FROM_URI = "com.torvalin.dangdutkoplocampursari.extra.FROM_URI";
    public static final String ARG_TO_PATH = "com.torvalin.dangdutkoplocampursari.extra.TO_PATH";
    public static final String ARG_STATUS = "com.torvalin.dangdutkoplocampursari.extra.STATUS";
    public static final String ARG_FILE = "com.torvalin.dangdutkoplocampursari.extra.FILE";
    public static final String ARG_PROGRESS_BYTES = "com.torvalin.dangdutkoplocampursari.extra.PROGRESS_BYTES";
    public static final String ARG_TOTAL_BYTES = "com.torvalin.dangdutkoplocampursari.extra.TOTAL_BYTES";
    public static final String ARG_ERROR_MESSAGE = "com.torvalin.dangdutkoplocampursari.extra.ERROR_MESSAGE";
    public static final String ARG_ACCEPT_HEADER = "com.torvalin.dangdutkoplocampursari.extra.ACCEPT_HEADER";
    public static final String ARG_UNACCEPTABLE_MIME_TYPES = "com.torvalin.dangdutkoplocampursari.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String ARG_OVERWRITE = "com.torvalin.dangdutkoplocampursari.extra.OVERWRITE";
    public static final String ARG_AUTOPLAY = "com.torvalin.dangdutkoplocampursari.extra.AUTOPLAY";
    public static final String ARG_AUTOPLAY_INTENT = "com.torvalin.dangdutkoplocampursari.extra.AUTOPLAY_INTENT";
    public static final String ARG_AUDIO_CACHE_FILENAME = "com.torvalin.dangdutkoplocampursari.extra.AUDIO_CACHE_FILENAME";
    public static final String ARG_KEY = "com.torvalin.dangdutkoplocampursari.extra.KEY";
    public static final String ARG_PATH = "com.torvalin.dangdutkoplocampursari.extra.PATH";
    public static final String ARG_ONLY_IF_CHANGED = "com.torvalin.dangdutkoplocampursari.extra.ONLY_IF_CHANGED";
    public static final String ARG_TIMESTAMP = "com.torvalin.dangdutkoplocampursari.extra.TIMESTAMP";

    /**
     * Static and process-wide, so registered maps survive onDestroy; created lazily as a
     * ConcurrentHashMap, which rejects null keys and values, hence the checks in registerCache.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Capacity handed to every AudioCacheMap this service creates.
     */
    static int getDefaultCapacity() { return 1024; }

    /**
     * Built once and reused for the foreground and progress notifications; settings changed by one
     * caller, such as content text, stay on the builder until the next caller changes them.
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * An empty or null name is ignored, and a null map removes the entry instead of storing null.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null when the name is empty, the registry does not exist yet or holds nothing for
     * the name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                map = cacheMaps.get(filename);
            }
        }
        return map;
    }

    /**
     * Reads a per-name flag from the preferences file named after this class; the filename must
     * not be null, and an empty name always gives false.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * apply writes the flag in the background, while reads through isNotFound see it at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves the current map under currentFilename only when a change is newer than the last
     * completed save.
     */
    private void saveCurrentIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, currentCache);
        }
    }

    /**
     * Each call adds one hold; the receivers take one away for every finished, cancelled or failed
     * download they count.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null key or a null set gives false.
     */
    final boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * True when a status change or merge happened after the last save finished.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Nothing starts for an empty name, a null map or a name already being saved. The map is
     * registered before the saver starts, since the saver intent carries only the filename, and
     * savingFilename is set so later saves and loads of that name wait.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() == 0 || map == null || filename.equals(savingFilename))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, map);
        intent.putExtra(ARG_FILENAME, filename);
        savingFilename = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * A load of the name already loading is dropped, and a load of the name being saved waits for
     * the save to end. Starting a load also clears any pending request for the same name.
     */
    final void startLoader(String filename) {
        if (filename == null || filename.length() == 0 || filename.equals(loadingFilename))
            return;
        if (filename.equals(savingFilename)) {
            pendingLoadFilename = filename;
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(ARG_FILENAME, filename);
        loadingFilename = filename;
        // Plain startService, unlike the saver and updater, which are started as foreground
        // services.
        startService(intent);
        if (filename.equals(pendingLoadFilename)) {
            pendingLoadFilename = "";
        }
    }

    /**
     * Shared by every map this service makes current; it reports file deletions started by a map
     * as DELETED or as an error with a message.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(final String fromUri, final String path, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, path);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built at construction, before onCreate, so accessors have a map even before any switch;
     * onCreate attaches the status listener.
     */
    AudioCacheMap currentCache = new AudioCacheMap(getDefaultCapacity(), mapDeleteListener);

    /**
     * Every item status change stamps lastChangeTime, so the next saveCurrentIfChanged writes the
     * cache; the change is also broadcast and forwarded to statusListener.
     */
    private CacheApi.StatusListener cacheStatusListener = new CacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * An unregistered name gets a new empty map, registered and loaded from storage, and
     * autosaveAndLoad is ignored. A registered map gets this service's listeners and, when
     * autosaveAndLoad is true and it differs from the current map, the current entries merged in.
     * Either way the name becomes currentFilename.
     */
    final void switchCache(final String filename, boolean autosaveAndLoad) {
        AudioCacheMap map = getCache(filename);
        if (map == null) {
            // Create a new cache
            currentCache = new AudioCacheMap(getDefaultCapacity(), mapDeleteListener);
            currentCache.setStatusListener(cacheStatusListener);
            registerCache(filename, currentCache);
            startLoader(filename);
        } else {
            // Switch to the new map
            map.setDeleteListener(mapDeleteListener);
            map.setStatusListener(cacheStatusListener);
            if (autosaveAndLoad && map != currentCache && currentCache != null) {
                map.mergeFrom(currentCache);
            }
            currentCache = map;
        }
        currentFilename = filename;
    }

    /**
     * Always saves currentCache, whatever map is registered under the given name.
     */
    final void saveCache(final String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * Empty when no cache is in use.
     */
    public final String getCachePath() {
        return currentCache != null ? currentCache.getCachePath() : "";
    }

    /**
     * Joins the name to the cache directory; with no cache the parent is empty and the name is
     * returned as a relative path.
     */
    public final String getFilePath(String name) {
        return new File(getCachePath(), name).getPath();
    }

    // Download from network

    public final boolean requestDownload(String fromUri) {
        // No overwrite, no autoplay and no autoplay intent.
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the key is already downloading, its file is already on disk, or a download
     * was started, and false for a null or empty key, no cache or no network. The pending check
     * comes first, so a repeated request never starts a second download.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(fromUri)) {
            // Already downloading
            return true;
        }
        if (currentCache == null || fromUri == null || fromUri.length() == 0) {
            return false;
        }
        // A recorded item whose file is gone falls through and is downloaded again.
        if (!overwrite && currentCache.containsItem(fromUri)) {
            String toPath = currentCache.getItemPath(fromUri);
            File file = new File(toPath);
            if (file.exists()) {
                currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                return true;
            }
        }
        // Checked after the cache lookup, so files on disk are served without a network.
        if (!NetworkChecker.isAvailable()) {
            return false;
        }

        // The item must get a status before its path is set, so progress events find it.
        currentCache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

        File dir = new File(currentCache.getCachePath());
        // The result of mkdirs is not checked; a failure shows up later through the downloader.
        dir.mkdirs();
        String toPath = currentCache.getSavePath(fromUri);
        currentCache.setPath(fromUri, toPath); // items need to exist to receive progress

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(ARG_FROM_URI, fromUri);
        // The path is read back from the cache, so the downloader writes where the item points.
        intent.putExtra(ARG_TO_PATH, currentCache.getItemPath(fromUri));
        intent.putExtra(ARG_ACCEPT_HEADER, "audio/*");
        intent.putExtra(ARG_AUTOPLAY, autoplay);
        intent.putExtra(ARG_AUDIO_CACHE_FILENAME, currentFilename);
        intent.putExtra(ARG_TIMESTAMP, System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra(ARG_AUTOPLAY_INTENT, autoplayIntent);
        }
        intent.putExtra(ARG_OVERWRITE, overwrite);
        // List of mime types to reject.
        ArrayList<String> mimeTypes = new ArrayList<>();
        // HTML responses are rejected.
        mimeTypes.add("text/html");
        intent.putStringArrayListExtra(ARG_UNACCEPTABLE_MIME_TYPES, mimeTypes);
        Notification notification =
            getDownloadNotificationBuilder()
                    .setContentText("")
                    .build();
        // The service goes foreground before the downloader starts, and the key is marked pending
        // after, so the later DOWNLOADED, CANCELLED or ERROR broadcast can release this hold.
        startForegroundNotification(notification);
        startService(intent);
        addPendingDownload(fromUri);

        return true;
    }

    /**
     * Returns true whenever the current cache has the item, before the asynchronous file deletion
     * finishes; false for a null or empty key, no cache, no network or an unknown key.
     */
    public final boolean deleteCached(String fromUri) {
        boolean deleted = false;
        if (currentCache == null || fromUri == null || fromUri.length() == 0) {
            return false;
        }
        if (!NetworkChecker.isAvailable()) {
            return false;
        }
        // Check if the item exists.
        if (currentCache.containsItem(fromUri)) {
            // Find the actual file and delete it.
            final String path = currentCache.getItemPath(fromUri);
            // A recorded item with an empty path is left untouched but still reported as deleted.
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The flag and status change only after the file is gone; a failed delete
                    // sends an error naming the path and leaves the item as it was.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean success) {
                            if (success) {
                                currentCache.setFlag(fromUri, false);
                                currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri,
                                        getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // If the file doesn't exist just set the flag to false.
                    currentCache.setFlag(fromUri, false);
                    // A file already missing is handled at once with the same flag and READY
                    // status, but without a DELETED broadcast.
                    currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                }
            }
            deleted = true;
        }
        return deleted;
    }

    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            // ArraySet ignores a key added twice.
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Returns CacheItem.empty() rather than null when no cache is in use.
     */
    public final CacheItem getCacheItem(String fromUri) {
        if (currentCache != null) {
            return currentCache.getCacheItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String fromUri) {
        if (currentCache != null) {
            return currentCache.hasItem(fromUri);
        }
        return false;
    }

    public final boolean containsItem(String fromUri) {
        if (currentCache != null) {
            return currentCache.containsItem(fromUri);
        }
        return false;
    }

    public final String getItemFileName(String fromUri) {
        if (currentCache != null) {
            return currentCache.getItemFileName(fromUri);
        }
        return "";
    }

    public final String getItemPath(String fromUri) {
        if (currentCache != null) {
            return currentCache.getItemPath(fromUri);
        }
        return "";
    }

    public final void setItemProgress(String fromUri, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(fromUri, progress);
        }
    }

    public final void setItemProgressStatus(String fromUri, int progress, CacheItem.CacheState cacheState) {
        if (currentCache != null) {
            currentCache.setProgressStatus(fromUri, progress, cacheState);
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.CacheState cacheState) {
        if (currentCache != null) {
            currentCache.setStatus(fromUri, cacheState);
        }
    }

    public final void setItemFlag(String fromUri, boolean value) {
        if (currentCache != null) {
            currentCache.setFlag(fromUri, value);
        }
    }

    // Broadcast methods
    final void broadcastLoaded(String filename) {
        // LOADED carries only the cache filename, with no item key.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ARG_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ARG_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra, used when no message or key is known.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ARG_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the message and the item key, the same shape as the forwarded downloader error.
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ARG_ERROR_MESSAGE, errorMessage);
        intent.putExtra(ARG_FILE, fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * DOWNLOADED, DOWNLOADING, ALREADY_IN_CACHE and DELETED share this shape: FROM_URI with the
     * key and TO_PATH with the local file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ARG_FROM_URI, fromUri);
        intent.putExtra(ARG_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ARG_FROM_URI, fromUri);
        intent.putExtra(ARG_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ARG_FROM_URI, fromUri);
        intent.putExtra(ARG_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ARG_FROM_URI, fromUri);
        intent.putExtra(ARG_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is sent by enum name, and the item key goes into the FILE extra.
     */
    final void broadcastStatusChange(String key, CacheItem.CacheState status) {
        // Requires a non-null status, since name() is called on it.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ARG_STATUS, status.name());
        intent.putExtra(ARG_FILE, key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after the saver confirms the name that was being saved.
     */
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ARG_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Service overrides

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind instead of onBind when a client binds
        // again.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // register local broadcast receivers
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // The notification channel is needed on Android 8.0 and later before any notification can
        // be posted on it; it is low importance, with no lights, vibration, badge or lock-screen
        // display.
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // create the cache if needed
        if (currentCache == null || currentCache == AudioCacheMap.emptyMap) {
            currentCache = new AudioCacheMap(getDefaultCapacity(), mapDeleteListener);
        }
        // The status listener is attached here because the field initializer map was built without
        // one.
        currentCache.setStatusListener(cacheStatusListener);

        // Each receiver is registered only once per instance and filters on CATEGORY_DEFAULT,
        // matching the category the worker services are expected to send.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torvalin.dangdutkoplocampursari.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.torvalin.dangdutkoplocampursari.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.torvalin.dangdutkoplocampursari.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.torvalin.dangdutkoplocampursari.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.torvalin.dangdutkoplocampursari.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torvalin.dangdutkoplocampursari.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.torvalin.dangdutkoplocampursari.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.torvalin.dangdutkoplocampursari.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // The idle names start empty here, so equals checks against them work from now on.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torvalin.dangdutkoplocampursari.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.torvalin.dangdutkoplocampursari.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.torvalin.dangdutkoplocampursari.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.torvalin.dangdutkoplocampursari.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torvalin.dangdutkoplocampursari.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.torvalin.dangdutkoplocampursari.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.torvalin.dangdutkoplocampursari.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first so no late worker broadcast touches the map while it is torn down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFilename is cleared before the final save, so startSaver cannot skip it as a
            // duplicate.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Unsaved changes are written before the map is released.
        saveCurrentIfChanged();
        if (currentCache != null) {
            // Listeners are detached because the map can stay in the static registry after this
            // service is gone.
            currentCache.setStatusListener(null);
            currentCache.setDeleteListener(null);
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Check and process the commands
        String action = intent.getAction();
        // The intent is read without a null check, so the service relies on always being started
        // with an intent.
        if (ACTION_START.equals(action)) {
            // Nothing to do.
        } else if (ACTION_SAVE_CACHE.equals(action)) {
            // A missing filename falls back to the current cache name; with none, startSaver
            // ignores the empty name.
            String filename = intent.getStringExtra(ARG_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra(ARG_ONLY_IF_CHANGED, false);
            // With ONLY_IF_CHANGED set, the save is skipped when nothing changed since the last
            // completed save.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (ACTION_LOAD_CACHE.equals(action)) {
            // Same fallback as for saving; startLoader then drops an empty name or one already
            // loading.
            String filename = intent.getStringExtra(ARG_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            startLoader(filename);
        } else if (ACTION_SET_ITEM.equals(action)) {
            // Nothing to do.
        } else if (ACTION_DOWNLOAD.equals(action)) {
            String fromUri = intent.getStringExtra(ARG_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(ARG_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(ARG_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(ARG_AUTOPLAY_INTENT);
            // The result is ignored; outcomes reach clients only through broadcasts.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (ACTION_DELETE.equals(action)) {
            String fromUri = intent.getStringExtra(ARG_FROM_URI);
            deleteCached(fromUri);
        }
        // START_NOT_STICKY, so the system does not restart the service by itself after killing it.
        return START_NOT_STICKY;
    }
}
