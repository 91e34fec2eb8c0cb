/*
 * Runs playlist loading, expanding and saving as queued background jobs, and reports each outcome
 * through local broadcasts. Callers start it with LOAD, EXPAND or SAVE intents; onHandleIntent
 * dispatches on the action, moves the status through setStatus, and calls loadPlaylist or
 * savePlaylist for the blocking archive work. Each status change is kept both in a field and in a
 * private preferences file, so the static helpers can read it from any context. The last loaded or
 * expanded playlist is held in a static field, which EXPAND and SAVE read as their input. A CANCEL
 * intent is handled at once in onStartCommand, which sets flags that the worker checks after each
 * blocking step.
 */
package com.torvalin.dangdutkoplocampursari;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio582741_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts share this prefix, which getPackagePrefix exposes to other classes.
     */
    private static final String PACKAGE_PREFIX = "com.example.dangdutkoplocampursari.Audio582741.PlaylistManager.";
    // Extras use a prefix without the "Audio582741." part
    private static final String EXTRA_PREFIX = "com.example.dangdutkoplocampursari.PlaylistManager.";
    /**
     * Name of the preferences file that holds only the STATUS key, written by saveStatus and read
     * by readStatus.
     */
    private static final String PREFERENCES_FILE = "com.torvalin.dangdutkoplocampursari.Audio582741.PlaylistManager";
    private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    private static final String BROADCAST_ERROR  = PACKAGE_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED  = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED  = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED  = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Maximum archive age for a load, in milliseconds; zero or less accepts an archive of any age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Carries the status name in error and not-loaded broadcasts.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String KEY_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * the archive and expander fields are likewise touched from outside the worker by
     * onStartCommand and onDestroy.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value given to setStatus; broadcasts read it, so the status must be set
     * before each broadcast is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.Archive playlistFile;
    private volatile Playlist.Expander expander;
    /**
     * Static, so every instance shares it and it outlives a destroyed service; a successful LOAD
     * or EXPAND replaces it, while EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;


    public Audio582741_PlaylistManager() {
        super("Audio582741_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio582741_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * These helpers read the stored status rather than the field, so they work from any context,
     * even while the service is not running, and report the last status written.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (
            status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (
            status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when the key was never written. The stored text must be a constant name as
     * saveStatus writes it, because valueOf throws on any other text.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
            PREFERENCES_FILE,
            Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(KEY_STATUS)) {
                String text = preferences.getString(
                    KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(text);
            }
        }
        return result;
    }


    @Override
    public void onDestroy() {
        // An archive is left alone while the status is SAVING; otherwise a pending or running
        // archive is marked cancelled so its blocking work can stop early.
        if (
                status != PlaylistStatus.SAVING &&
                playlistFile != null && (
                    playlistFile.state == Playlist.Archive.State.PENDING ||
                    playlistFile.state == Playlist.Archive.State.RUNNING))
            playlistFile.state = Playlist.Archive.State.CANCELLED;
        if (
                expander != null && (
                    expander.state == Playlist.Expander.State.PENDING ||
                    expander.state == Playlist.Expander.State.RUNNING))
            expander.cancel();

        super.onDestroy();
    }


    /**
     * A max age of zero turns off the freshness check in loadPlaylist, so the archive loads
     * however old it is; an intent without this extra gets one day (86,400,000 ms) instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(
            ACTION_LOAD, null, context, Audio582741_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    static public String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // IntentService calls onStartCommand on the main thread even while a job runs on the
            // worker, so cancellation takes effect here at once instead of waiting in the queue.
            // The intent is still passed to super and queued, and onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.state = Playlist.Archive.State.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping the service runs onDestroy, which repeats the cancellation for anything
                // still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    // Will block
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an
        // error broadcast that carries the filename.
        if (playlist == null || filename == null || "".equals(filename))
            setStatus(PlaylistStatus.ERROR_SAVING);
        else {
            setStatus(PlaylistStatus.SAVING);
            // The archive goes into the field before saving, so onStartCommand can mark it
            // cancelled while save blocks.
            playlistFile = new Playlist.Archive(playlist);
            if (playlistFile == null)
                return;
            try {
                playlistFile.save(this, filename);
                // On success the method returns here, so only failures reach the error broadcast
                // at the end.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
        }
        broadcastError(filename, null);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field at send time, so callers set it first; the filename and
        // playlist id extras are added only when they are non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }


    // Will block
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        playlistFile = new Playlist.Archive();
        if (playlistFile != null) try {
            // Loads archive
            long now = System.currentTimeMillis();
            playlistFile.load(this, filename);
            // A cancelled or failed load leaves the result null without changing the status;
            // onHandleIntent then checks for cancellation.
            if (!playlistFile.isCancelled() &&
                    playlistFile.state != Playlist.Archive.State.FAILED) {
                long age = now - playlistFile.lastModified;
                // Example: with maxAge 3,600,000 and a file modified two hours earlier, age is
                // 7,200,000, so the status becomes STALE and null is returned. A negative age,
                // from a modification time later than now, also counts as stale unless maxAge is
                // zero or less.
                if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
                    result = new Playlist(playlistFile, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist before onHandleIntent sends the loaded
                    // broadcast.
                    AudioService.onPlaylistLoaded(result);
                }
                else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        }
        catch(FileNotFoundException ex){
            // FileNotFoundException is caught before its superclass IOException, so a missing file
            // gets NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch(IOException e){
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Keeps the field and the preferences file in step; the static helpers see only the stored
     * copy.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(KEY_STATUS, newStatus);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    private void saveStatus(String key, PlaylistStatus value) {
        final SharedPreferences preferences = getSharedPreferences(
            PREFERENCES_FILE,
            Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before the caller sends its broadcast.
                editor.commit();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here one at a time on its worker thread, in the order
        // they were started.
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                    EXTRA_FILENAME);
                // Without the extra the limit is one day; createLoadIntent passes zero, which
                // means no limit.
                final long maxAgeMillisecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    1000L * 60 * 60 * 24);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation takes priority over a successful load: the current playlist is not
                // replaced, and an error with CANCELLED_LOADING is sent instead.
                if (cancelled ||
                        (playlistFile != null && playlistFile.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(
                        Intent.CATEGORY_DEFAULT);
                    // The current playlist is set before the broadcast is sent, so a receiver
                    // calling getCurrentPlaylist gets the new one.
                    setCurrentPlaylist(playlist);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(
                        EXTRA_PLAYLIST_ID,
                        playlist.playlistId);
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist source = currentPlaylist;
                if (source != null) {
                    String playlistId = source.playlistId;
                    // The four resource ids default to zero, so each must be supplied as a
                    // string-array id; getStringArray throws Resources.NotFoundException for an id
                    // it cannot find.
                    final int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID,
                        0);
                    final int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID,
                        0);
                    final int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID,
                        0);
                    final int trackTypesId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID,
                        0);
                    final boolean saveAfter;
                    final String filename = intent.getStringExtra(
                        EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so saving can still be
                    // requested; savePlaylist then reports ERROR_SAVING.
                    saveAfter =
                        !"".equals(filename) &&
                        intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING,
                            false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the source's id and name, and below its folder,
                            // version, description and type, so the expanded playlist keeps the
                            // source's identity while its tracks come from the resource arrays.
                            expander = new Playlist.Expander(
                                source.playlistId,
                                source.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(
                                        filesResId);
                                final String[] titles =resources.getStringArray(
                                        titlesResId);
                                final String[] descriptions = resources.getStringArray(
                                        descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(
                                        trackTypesId);

                                // Copy some properties from "source"
                                expander.folder = source.folder;
                                expander.version = source.version;
                                expander.description = source.description;
                                expander.type = source.type;
                                // Blocks until expansion ends; a cancel from onStartCommand or
                                // onDestroy shows up through isCancelled below.
                                playlist = expander.expand(
                                    files, titles, descriptions, trackTypes).create();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a playlist built just before a
                    // cancel is discarded.
                    if (expander != null &&
                            expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source as the current playlist,
                            // so a later SAVE writes the expanded one.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(
                                EXTRA_PLAYLIST_ID,
                                playlist.playlistId);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Saving runs in the same job after the expanded broadcast, so receivers
                        // get EXPANDED first and then SAVED or an error.
                        if (saveAfter)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, and the error carries
                    // neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whichever playlist LOAD or EXPAND last set; with none, savePlaylist
                // reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action))
                return;
        }
    }
}
