/*
 * Shows a playlist of audio tracks in a RecyclerView and controls playback by sending action
 * intents to AudioService. It also binds that service in onStart and reads its state to drive the
 * seek bar, the time labels, the title and the play/pause buttons. The playlist is built either
 * directly from string-array resources or, when Playlist.isExpandable is true, by
 * Audio582741_PlaylistManager. That manager loads or expands the playlist in a service and reports
 * back through local broadcasts, which PlaylistManagerReceiver handles. AudioServiceReceiver
 * applies playback broadcasts only while the service is playing this activity's playlist. Row
 * context menus set a track as ringtone, notification or alarm sound after the permission checks,
 * share it, manage its cache copy, or fetch track info in background tasks for a dialog.
 */
package com.torvalin.dangdutkoplocampursari;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the player bar and its own row-click and
 * row-context-menu listener, and refreshList passes it to the adapter it creates. A maintainer who
 * changes these interfaces must keep the adapter constructor call in refreshList in step.
 */
public class Audio582741 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {

    /**
     * Index of this class in the activity_000_classes array, worked out once in onCreate; it stays
     * -1 if the class is not listed. It is passed to ActivityTitles.getTitle when share text falls
     * back to the activity title.
     */
    int activityIndex = -1;

    /**
     * Context menu group ids. onContextItemSelected switches on the group id, and the item id
     * carries the track index. The three SELECT values also serve as permission request codes in
     * applySound, which lets onRequestPermissionsResult tell which sound type the grant was for.
     */
    private static final int ITEM_CAT_SELECT_RINGTONE = 1;
    private static final int ITEM_CAT_SELECT_NOTIFICATION = 2;
    private static final int ITEM_CAT_SELECT_ALARM = 3;
    private static final int ITEM_CAT_SHARE = 4;
    private static final int ITEM_CAT_AUDIO_TRACK_INFO = 6;
    private static final int ITEM_CAT_AUDIO_DOWNLOAD_AND_PLAY = 11;
    private static final int ITEM_CAT_AUDIO_DOWNLOAD = 12;
    private static final int ITEM_CAT_AUDIO_DOWNLOAD_CANCEL = 13;
    private static final int ITEM_CAT_AUDIO_PLAY_TRACK_FROM_CACHE = 14;
    private static final int ITEM_CAT_AUDIO_PLAY_TRACK = 15;
    private static final int ITEM_CAT_AUDIO_PAUSE = 16;
    private static final int ITEM_CAT_AUDIO_STOP = 17;
    private static final int ITEM_CAT_AUDIO_REPLAY_TRACK = 18;
    private static final int ITEM_CAT_AUDIO_DELETE_FROM_CACHE = 19;

    /**
     * Ids of the two managed dialogs. Showing the progress dialog starts the info lookup in
     * onPrepareDialog, and showTrackInfo then removes it and shows the info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Sound request that is waiting for a permission answer or for the write-settings screen; -1
     * in both fields means nothing is pending. applySound and requestWriteSettings set them, and
     * every decline, cancel or handled result clears them, so a late callback cannot apply an old
     * choice.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;

    protected LinearLayoutManager layoutManager;

    private static boolean initialized = true;

    /**
     * The base activity calls this with a toolbar color. A swatch of -1 leaves the music controls
     * background as it is. The title value goes to applyToolbarColor, which treats -1 as "use the
     * toolbar theme's primary color".
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int title) {
        if (swatch != -1) {
            toolbarSwatch = swatch;
            // Apply swatch to the buttons area
            LinearLayout ll = findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarSwatch);
            }
        }
        applyToolbarColor(title);
    }

    protected RecyclerView recyclerView;
    /**
     * Set when the refresh spinner should start before the refresh menu item exists.
     * onCreateOptionsMenu starts the spinner once it finds the item, and the flag is kept across
     * rotation.
     */
    private boolean startProgressWhenReady;

    /**
     * Playlist shown in the list. It is replaced by the playlist manager's copy on load or expand,
     * and by the service's own instance when onServiceConnected finds that the two match.
     */
    private Playlist currentPlaylist;
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    private boolean retainingInstance;
    /**
     * True when the playlist comes from the playlist manager rather than straight from resources.
     * It decides whether onRestart reloads or re-expands the playlist and whether onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps the refresh item; only manager-backed playlists can be
     * refreshed.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * Last text written to the title view by setTrackTitle. It is saved across rotation, and the
     * receivers compare it with the no_track string to decide whether to blank or replace the
     * title.
     */
    private String statusText;
    /**
     * Tint for enabled controls; applyToolbarColor replaces it, and inactiveColor is then derived
     * from it.
     */
    private int activeColor = (0xDFFFFFFF);
    private int inactiveColor = (0xDFFFFFFF);
    private int toolbarSwatch;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    // Blinks the current time while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Service instance taken from the binder in onServiceConnected and cleared in onDestroy. Most
     * controls do nothing while it is null.
     */
    private AudioService audioService;
    /**
     * bindRequested is set when bindService is called, and audioServiceBound is set when the
     * connection arrives. onStart binds only if neither is set, so only one bind is outstanding.
     * onStop unbinds if either is set and resets both.
     */
    private boolean audioServiceBound = false;
    private boolean bindRequested = false;
    /**
     * Local receivers registered in onStart and unregistered and set to null in onStop. The null
     * checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Bound cache service. When it is null, the cache actions in onContextItemSelected fall back
     * to starting AudioCacheService with an action intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheApi cacheApi;

    /**
     * These flags decide which entries onItemContextMenu adds. onContextItemSelected checks them
     * again before acting on the sound and share entries.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    /**
     * When true, the share item is pinned to the toolbar with an icon; when false,
     * onCreateOptionsMenu removes it.
     */
    private boolean showShareAction = true;

    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, or -1. It is played once
     * both the service and the playlist are ready, either in refreshList or in onServiceConnected,
     * and then reset to -1 so it plays only once.
     */
    private int autoPlayTrack = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Sets a track as a system sound once the storage write permission is held. The type and
     * position are stored first so that a permission result can finish the job. Without
     * permission, it either shows a rationale dialog or requests the permission directly, using
     * the type as the request code. onRequestPermissionsResult then calls setSound with
     * pendingPosition.
     */
    private void applySound(int type, final int position) {
        this.pendingType = type;
        this.pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; after the user sees the explanation,
                // the permission is requested again.
                String msg = getString(R.string.file_save_permission_request);
                // Only the positive button asks for the permission again. The negative button and
                // any other value clear the pending request, so a later result cannot act on stale
                // values.
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType doubles as the request code. For example, type 2
                                // (notification) comes back as requestCode 2 and is mapped to
                                // TYPE_NOTIFICATION there.
                                ActivityCompat.requestPermissions(Audio582741.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };
                // Dismissing with back or an outside touch also drops the pending request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                };
                showConfirmDialog(msg, okListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // The permission is already held, so the sound is set now. A type outside the three
            // SELECT values falls through the switch and does nothing.
            switch (type) {
                case ITEM_CAT_SELECT_RINGTONE:
                    setSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case ITEM_CAT_SELECT_ALARM:
                    setSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                case ITEM_CAT_SELECT_NOTIFICATION:
                    setSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
            }
            // Permission has already been granted
            this.pendingType = -1;
            this.pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON. The result arrives later
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. checkExpiration travels as the
     * maximum age in milliseconds: 86400000 is 24 × 60 × 60 × 1000, one day, and onCreate passes 0
     * when a track-info dialog is being restored.
     */
    private void loadPlaylist(long checkExpiration) {
        Intent intent = new Intent(
                "com.example.dangdutkoplocampursari.Audio582741.PlaylistManager.action.LOAD",
                null, this, Audio582741_PlaylistManager.class);
        intent.putExtra("com.example.dangdutkoplocampursari.PlaylistManager.extra.FILENAME",
                "Audio582741_playlist.json");
        intent.putExtra("com.example.dangdutkoplocampursari.PlaylistManager.extra.MAX_AGE_MILLISECS", checkExpiration);
        startService(intent);
    }

    /**
     * Text for the track info dialog. It is written by showTrackInfo, read by onPrepareDialog, and
     * saved and restored through the instance state so the dialog can be rebuilt after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog, saved in onSaveInstanceState and reapplied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog is meant to be visible. It is set before showDialog and cleared
     * by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * URL of the last track for which no metadata came back. differsFromLastBad compares against
     * it, so a live stream that just gave nothing is not fetched again.
     */
    volatile String lastBadHtml;
    /**
     * Track whose info is being fetched. It is set from the context menu, saved across rotation,
     * and cleared by showTrackInfo or by cancelling the progress dialog.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;

    /**
     * Final step of every track-info lookup. It clears the task state, then posts to the UI thread
     * to close the progress dialog and fill the trackInfo fields for the info dialog. With
     * metadata, the title gains the stream title after a blank line, and the status text lists
     * online state, listener counts, peak, maximum and bitrate, one per line. Artist, album and
     * year are always set empty, so onPrepareDialog hides those sections.
     */
    private void showTrackInfo(
            final AudioItem audioItem,
            final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String status = "";
                    // The check uses != against TrackMetadata.empty(), so only the exact object
                    // that empty() returns counts as having no data.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineSep = 
                            System.getProperty("line.separator");
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = audioItem.title
                                + lineSep + lineSep 
                                + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A status of 0 selects the offline string and any other value selects
                        // online. For example, status 1 with 12 current and 10 unique listeners
                        // gives the online line, then a listeners line built from 12 and 10, then
                        // peak, maximum and bitrate lines.
                        status = getString(
                                (metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) 
                                    + lineSep
                                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep
                                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep
                                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep    
                                    + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    // Show dialog
                    showingTrackInfo = true;
                    // showingTrackInfo must already be true here, because onPrepareDialog fills
                    // the view only when it is set.
                    Audio582741.this.showDialog(DIALOG_TRACK_INFO);
                    // Records the URL that gave no metadata, so the next live-stream request for
                    // the same URL shows the item's own info without a remote fetch.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        lastBadHtml = audioItem.url;
                    }
                }
            });
        }
    }

    /**
     * SHUFFLE changes only the tint and keeps the drawable that is already set. SEQUENTIAL and any
     * other mode reset the shuffle drawable and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton ib = findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            switch (mode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ib.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both the displayed playlist and the service's playlist, which may be
     * separate objects. When shuffling, the service list copies the displayed order if the sizes
     * match or the service list is empty, so both play the same sequence; otherwise it shuffles on
     * its own. The mode name is stored under PLAYLIST_MODE, which resolveShuffleMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist pl = (audioService != null) ?
                audioService.getPlaylist() : null;
        if (pl != null) {
            pl.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean swapped = false;
                if (currentPlaylist != null && currentPlaylist.shuffleOrder != null) {
                    // Copy the current playlist's shuffle order when the track lists match
                    if ((pl.items == null || pl.items.size() == 0)
                            || (currentPlaylist.shuffleOrder.size() == pl.items.size())) {
                        pl.shuffleOrder = new ArrayList<>(currentPlaylist.shuffleOrder);
                        swapped = true;
                    }
                }
                if (!swapped) {
                    pl.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Save preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // resolveShuffleMode reads this key before anything else, so the stored value
                // becomes the mode shown in the menus and the indicator from now on.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable. OFF and ALL_TRACKS share the plain repeat drawable
     * and differ only by tint, inactive for OFF and active for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));

                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through setRepeatMode rather than a field write, and the displayed
     * playlist gets it directly. The name is stored under REPEAT_MODE for resolveRepeatMode. A
     * null or empty toast text shows nothing, which the options menu path relies on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        // Save preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons go to okListener, which tells them apart by the which value. cancelListener
     * covers dismissal by back or an outside touch.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Shows exactly one of the play and pause buttons. Pause appears only when the service is
     * playing and its playlist is the displayed one, so playback of another playlist still shows
     * play here. The views are looked up lazily in case they were not found earlier.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrent();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false when the cache service is not bound or the path is null or empty. Otherwise it
     * asks the service for the full path of the cached file and checks that the file exists.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True for a non-null URL that differs from the last URL that gave no metadata. A null URL
     * returns false, which leads to the no-fetch branch in onPrepareDialog.
     */
    private boolean differsFromLastBad(String html) {
        return (html != null && html.equals(lastBadHtml) == false);
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so this returns true.
     * From 23 on, the user must enable it on the system settings screen.
     */
    private boolean canWriteSettings() {
        return (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? (Settings.System.canWrite(this)) : true;
    }

    /**
     * Stores the pending sound request and asks the user to open the system write-settings screen
     * for this package. When that screen returns, onActivityResult sees
     * RESULT_MANAGE_WRITE_SETTINGS and resumes through applySound if the permission is now
     * granted. Declining or cancelling the dialog clears the request.
     */
    private void requestWriteSettings(int type, final int position) {
        this.pendingType = type;
        this.pendingPosition = position;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        i.setData(Uri.parse("package:com.torvalin.dangdutkoplocampursari"));
                        startActivityForResult(i, RESULT_MANAGE_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        };
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, listener, cancelListener);
    }

    /**
     * Treats the device as ringtone capable unless it reports no phone radio. A null
     * TelephonyManager also counts as capable, so the ringtone entry is offered then.
     */
    private boolean isRingtoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only the fully mounted state counts, so read-only media makes setSound refuse and show the
     * no-external-storage message.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to the label used in error toasts. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeName(int rtType) {
        switch (rtType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
        }
        throw new IllegalArgumentException("Invalid type: " + rtType);
    }

    /**
     * Request code for the write-settings screen. It is kept apart from the permission request
     * codes 1 to 3, which share the values of the SELECT group ids.
     */
    private static final int RESULT_MANAGE_WRITE_SETTINGS = 50;

    /**
     * One Toast reused by showToast, so each new message updates the same instance instead of
     * building a new one.
     */
    private Toast toast = null;

    private static final String ACTIVITY_THEME_STYLE = "material";

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio582741_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Inflates audio_main, which holds the recycler, the ad layout and the music-controls stub
     * that onCreate inflates.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared theme helper whether the parent screen can be reached for the material
        // style named above.
        return themeHelper.isParentReachable(this, ACTIVITY_THEME_STYLE);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array that onCreate scans to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Null or empty messages are ignored, which is how the options menu calls to setShuffleMode
     * and setRepeatMode with null text stay silent.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Works out the active tint and a secondary inactive tint, then paints the player controls. A
     * tint of -1 means use the primary color of the theme named by toolbar_theme; if that
     * attribute resolves to 0, activeColor keeps its previous value. Play, pause, prev, next, the
     * title and both times get the active color. Shuffle and repeat get the inactive color until
     * their update methods repaint them.
     */
    private void applyToolbarColor(int tint) {
        if (tint == -1) {
            // We pick the theme swatch tint
            int themeId = ThemeUtils.resolveThemeResId(
                this, R.attr.toolbar_theme);
            if (themeId != 0) {
                tint = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemeAttributes(this, themeId));
                activeColor = tint;
            }
        } else {
            activeColor = tint;
        }
        // When no toolbar theme resolves, the inactive color falls back to the active color, so
        // both indicators look the same as the other controls.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemeAttributes(this, themeId), activeColor);
        }
        // Tint buttons
        ImageView iv = findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        iv = findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Hands the track to SetRingtoneService together with the playlist folder and the ringtone
     * type. It checks, in order, mounted storage, a loaded playlist, a valid index, that the track
     * is not a live stream, and for ringtones that the device has a phone radio. Whichever check
     * fails first shows a long toast. The service reports back through the RINGTONE_SET or ERROR
     * broadcasts registered in onStart.
     */
    private void setSound(final int position, int rtType) {
        if (isExternalStorageMounted()) {
            Playlist playlist = currentPlaylist;
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ?
                        playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(rtType)), Toast.LENGTH_LONG).show();
                    } else if (!this.isRingtoneCapable() && rtType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.example.dangdutkoplocampursari.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.example.dangdutkoplocampursari.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.example.dangdutkoplocampursari.SetRingtoneService.RINGTONE_TYPE", rtType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                this.getSoundTypeName(rtType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Routes the player bar buttons. Play hands the displayed playlist to the service and starts
     * playing at the playlist's current index from position 0. Prev and next go through the
     * service only when it is playing this playlist; otherwise they just move the displayed
     * playlist's current index and redraw the list so the highlight follows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    // Without a playlist the track index defaults to 0, and player type 0 is sent
                    // as in the other play intents.
                    int trackIndex = (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0;
                    intent.putExtra("com.example.dangdutkoplocampursari.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.example.dangdutkoplocampursari.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isPlayingCurrent is true only with a non-null service, so the service actions
                // below are safe to read.
                if (isPlayingCurrent()) {
                    startService(new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass()));
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrent()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else {
                    // Allow manually going to next track
                    if (currentPlaylist != null) {
                        currentPlaylist.next(Playlist.TrackAdvance.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // A tap toggles between sequential and shuffle and shows a toast naming the new
                // state.
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // new mode.
                Playlist.RepeatMode mode = resolveRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    // Handle item click
    @Override
    public void onItemClick(int i) {
        // Negative indexes are ignored; any other index is played.
        if (i < 0) {
            return;
        }
        playTrackAt(i);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks track i as current in the displayed playlist, then asks the service to play it from
     * the start with autoplay off. If the service object exists but is not bound, the same play
     * intent is used to bind, and onServiceConnected refreshes the controls; otherwise the
     * controls refresh at once. Nothing happens while audioService is null or the adapter has no
     * item at i.
     */
    private void playTrackAt(int i) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(i);
        }
        // Get the AudioItem from Playlist
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ?
                (AudioItem) adapter.getItem(i) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null, this, audioService.getClass());
                intent.putExtra("com.example.dangdutkoplocampursari.extra.TRACK_INDEX", i);
                startService(intent);
                // Dropping the cached title view makes the next setTrackTitle look it up again,
                // and lets refreshPlayerControls rewrite the title because trackTitleView is null.
                trackTitleView = null;
                if (!audioServiceBound) {
                    // Start binding now
                    bindRequested = true;
                    bindService(intent,
                            audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Refresh the player controls
                    refreshPlayerControls();
                }
            }
        }
    }

    /**
     * Builds the UI and picks the playlist source. The music-controls stub is inflated before the
     * buttons are looked up, and the recycler and layout manager exist before any refreshList
     * call. Saved state restores the track info and title. Then the playlist manager is asked to
     * load (expandable playlists), or the playlist is built directly from resource arrays. If the
     * manager is already busy, only the refresh spinner starts, and the manager's broadcast will
     * deliver the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio582741_activity_title);

        // Inflate the music controls
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the root id of the inflated layout rather than giving it the stub's id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton ib = findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Finds this class's position by comparing its full name with the package name plus "."
        // plus each array entry. The loop stops at the first match and leaves -1 if none matches.
        if (activityIndex == -1) {
            String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0, n = activityClasses.length; i < n; i++) {
                if (className.equals(prefix + activityClasses[i])) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        boolean trackInfoSet = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoSet = showingTrackInfo;
            // These keys must match the spellings written in onSaveInstanceState, or the values
            // come back null or false.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoSet = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the saved title back into the view and into statusText before any service
                // state arrives.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, so nothing is played automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Starts with no first-track request; refreshList and onServiceConnected play track 0 only
        // when this is true.
        pendingFirstTrack = false;

        // If the playlist manager is already loading or expanding, we don't need to bother
        if (!Audio582741_PlaylistManager.isLoadingOrExpanding(this)) {
            // Playlist.isExpandable decides between a manager-backed playlist and one built here
            // from resources.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                // A track-info dialog that is showing or being fetched passes 0 as the maximum age
                // to loadPlaylist. Otherwise the saved copy is accepted if it is at most one day
                // old.
                needRefreshAction = true;
                // Request cached playlist from Playlist Manager
                loadPlaylist(!showingTrackInfo && !trackInfoSet ?
                        86400000L : 0L); // 1 day maximum between checks
            } else {
                // First load playlist
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                // Uses the same name, source and mode settings as expandPlaylist, with the
                // expander state set to read tracks from resources.
                expander.name = "Audio582741/playlist_0";
                expander.state = Playlist.PlaylistExpander.ExpanderState.RESOURCES;
                Resources res = getResources();
                expander.addTracks(res.getStringArray(R.array.Audio582741_track_files),
                        res.getStringArray(R.array.Audio582741_track_titles),
                        res.getStringArray(R.array.Audio582741_track_descriptions),
                        res.getStringArray(R.array.Audio582741_track_types));
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = resolveShuffleMode();
                expander.repeatMode = resolveRepeatMode();
                expander.className = getClass().getName();
                // The built playlist is shown at once; refreshList creates the adapter for it.
                currentPlaylist = expander.build();
                refreshList();
            }
        }
        else {
            // Only a fresh start recomputes these flags; after rotation the saved values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // Let our progress action show the service is working
            if (Audio582741_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Make sure keys adjust the correct stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the banner ad into the content ad layout; onDelayedAdLoad does the same again
        // later.
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 takes colors from the toolbar theme; onToolbarSwatchReady may repaint later with a
        // real swatch.
        applyToolbarColor(-1);
    }

    /**
     * Preferences file for the shuffle and repeat modes. The list position uses the activity's own
     * getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.example.dangdutkoplocampursari.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Returns the saved mode whenever preferences exist. The playlist, the service and OFF are
     * used only when getPrefs returns null. Because getSavedRepeatMode defaults a missing key to
     * OFF, a first run resolves to OFF rather than to the playlist's own mode.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (currentPlaylist != null) {
                 mode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as resolveRepeatMode: saved preference first, with SEQUENTIAL as the default when
     * the key is missing. The playlist and the service are consulted only without preferences.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and to save
     * it as JSON afterwards. A standby playlist with this activity's name and current modes is
     * registered with the manager first, and the resource ids travel in the intent. The spinner
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.example.dangdutkoplocampursari.Audio582741.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio582741_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.name = "Audio582741/playlist_0";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = resolveShuffleMode();
        expander.repeatMode = resolveRepeatMode();
        expander.className = getClass().getName();
        // Set the standby playlist
        Audio582741_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.example.dangdutkoplocampursari.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio582741_track_files);
        intent.putExtra("com.example.dangdutkoplocampursari.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio582741_track_titles);
        intent.putExtra("com.example.dangdutkoplocampursari.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio582741_track_descriptions);
        intent.putExtra("com.example.dangdutkoplocampursari.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio582741_track_types);
        intent.putExtra("com.example.dangdutkoplocampursari.PlaylistManager.extra.FILENAME",
                "Audio582741_playlist.json");
        intent.putExtra("com.example.dangdutkoplocampursari.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Shows currentPlaylist in the recycler, creating the adapter the first time and swapping the
     * playlist later, then scrolls to the saved position. With both a playlist and a service, it
     * may start playback. A pending autoPlayTrack plays if the service is stopped, or paused on
     * another playlist, and is consumed either way. Without one, track 0 plays under the same
     * condition only when pendingFirstTrack is set.
     */
    private void refreshList() {
        // Update the UI
        if (recyclerView == null) {
            // Nothing to update before onCreate has found the recycler.
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, currentPlaylist));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        restoreListPosition();

        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingCurrent = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && isPlayingCurrent == false)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!pendingFirstTrack) {
                    // Returns before pendingFirstTrack is reset, so the flag stays false and no
                    // playback starts.
                    return;
                }
                boolean isPlayingCurrent = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && isPlayingCurrent == false)) {
                    playTrackAt(0);
                }
            }
            pendingFirstTrack = false;
        }
    }

    /**
     * Back from the write-settings screen. If writing is now allowed and a request is pending, it
     * re-enters applySound, which may still need the storage permission; otherwise the request is
     * dropped. resultCode is not used here, because the permission state itself is checked.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent i) {
        if (requestCode == RESULT_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Continue with the requested setting
                if (pendingType != -1 && pendingPosition != -1) {
                    applySound(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, i);
    }

    /**
     * The request code is the sound type from applySound; for example, code 3 with a grant calls
     * setSound with TYPE_ALARM. A denial only clears the pending values. That clearing happens for
     * every code, including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ITEM_CAT_SELECT_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case ITEM_CAT_SELECT_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ITEM_CAT_SELECT_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * valueOf throws if the stored text is not a RepeatMode name. Only setRepeatMode writes this
     * key, and it uses name().
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
            );
        }
        return mode;
    }

    /**
     * The same rule applies under PLAYLIST_MODE, which only setShuffleMode writes.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())
            );
        }
        return mode;
    }

    /**
     * Formats share text as the title followed by album, artist and year in parentheses, skipping
     * empty parts, then the URL if the item is shareable, all wrapped in listening_to. For
     * example, title T, artist A and year Y with no album give "T (A, Y)". Without a title the URL
     * alone is used. With neither, listening_to gets an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            nowPlaying = item.title;
            if (hasAlbum || hasArtist || hasYear) {
                nowPlaying += " (";
                if (hasAlbum) {
                    nowPlaying += album;
                    if (hasArtist) {
                        nowPlaying += ", " + artist;
                    }
                    if (hasYear) {
                        nowPlaying += ", " + year;
                    }
                } else if (hasArtist) {
                    nowPlaying += artist;
                    if (hasYear) {
                        nowPlaying += ", " + year;
                    }
                } else if (hasYear) {
                    nowPlaying += year;
                }
                nowPlaying += ")";
            }
            if (item.isShareable()) {
                // Append the track URL
                if (nowPlaying.length() > 0) {
                    nowPlaying += " ";
                }
                nowPlaying += item.url;
            }
        } else if (item != null && item.url != null && item.url.length() > 0) {
            nowPlaying = item.url;
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * On return to the screen, for manager-backed playlists only, it refreshes the ad and reads
     * the manager's status. EXPANDED re-runs the expansion, SAVED reloads the JSON with a one-day
     * maximum age, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio582741_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // This bundle has also been passed to onCreate.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Scrolls to the index stored by saveListPosition, or to 0 if none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, and the player state and current track of the displayed
     * playlist, in the activity's private preferences. It runs on every pause and before a manual
     * refresh, so the rebuilt list can return to the same row.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                // None are all the way visible, so just get the first one.
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (currentPlaylist != null) {
                        editor.putString("playerState",
                                currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Writes the track-info state and the menu flags under the keys onCreate reads. The dialog's
     * scroll offset is read from the live view only while the info dialog is showing. Otherwise
     * TrackInfoScrollY is not written, and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Marks that a configuration change is keeping the instance; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Inflates the options menu, pins or removes the share item, and keeps the refresh item only
     * for manager-backed playlists. The refresh item is kept in refreshItem so
     * startRefreshProgress can expand it. A spinner request made before the menu existed is
     * started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
       MenuInflater inflater = getMenuInflater();
       inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            // Control menu item's visibility within the activity
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            // Control menu item's visibility within the activity
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            MenuItem item = menu.findItem(R.id.refresh);
            refreshItem = item;
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, it checks the submenu entries that match the resolved modes, so
     * changes made with the indicator buttons show up. Repeat falls back to the off entry for OFF
     * or any unknown mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem = subMenu.findItem(
                        (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on
                );
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int repeatModeId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = resolveRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(repeatModeId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle entries apply in every case, but handled stays false, so the base class also gets
     * them. Repeat entries apply only with a playlist loaded. Share uses the service's now-playing
     * text and URL when it has a track, otherwise the displayed playlist's current item, and
     * finally the activity title. Refresh saves the scroll position and re-expands the playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
            handled = true;
        } else if (id == R.id.goto_current_track) {
            // A current index of -1 means no track is selected, so a toast is shown instead of
            // scrolling.
            if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                layoutManager.scrollToPosition(currentPlaylist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
            }
            handled = true;
        } else if (id == R.id.share) {
            String nowPlaying = "";
            if (audioService != null && audioService.hasTrack()) {
                String titleOrArtist = audioService.getNowPlayingText();
                if (titleOrArtist != null && titleOrArtist.length() > 0
                        && !titleOrArtist.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, titleOrArtist);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isShareable()) {
                    // Append the track URL
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += currentItem.url;
                }
            } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                nowPlaying = buildNowPlayingText(
                        currentPlaylist.getCurrentItem());
            }
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
            }
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(sendIntent);
            handled = true;
        } else if (id == R.id.refresh) {
            saveListPosition();
            expandPlaylist();
            eventName();
            getActivityTitleForAnalytics();
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds the long-press menu for row i. Each entry uses its action as the group id and i as
     * the item id, so onContextItemSelected knows both. Track info is offered only when the item
     * exists. The ringtone entry also needs a phone radio. An invalid index gets no entries at
     * all.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int i) {
        // i is the item number
        // Get the AudioItem from Playlist for the menu title
        if (currentPlaylist != null && currentPlaylist.isValidIndex(i)) {
            AudioItem item = currentPlaylist.getItem(i);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(ITEM_CAT_AUDIO_TRACK_INFO, i, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneOption && isRingtoneCapable()) {
                menu.add(ITEM_CAT_SELECT_RINGTONE, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(ITEM_CAT_SELECT_NOTIFICATION, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(ITEM_CAT_SELECT_ALARM, i, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption) {
                menu.add(ITEM_CAT_SHARE, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, with the track index taken from the item id. The three sound
     * entries go to requestWriteSettings when writing is not allowed, and otherwise to applySound.
     * Item id -1 and unknown groups go to the base class. Every handled group returns true, even
     * when a guard meant nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem itemParam) {
        int itemId = itemParam.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(itemParam);
        }
        int groupId = itemParam.getGroupId();
        Intent intent;
        switch (groupId) {
            case ITEM_CAT_SELECT_RINGTONE:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        applySound(ITEM_CAT_SELECT_RINGTONE, itemId);
                    } else {
                        requestWriteSettings(ITEM_CAT_SELECT_RINGTONE, itemId);
                    }
                }
                break;
            case ITEM_CAT_SELECT_NOTIFICATION:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        applySound(ITEM_CAT_SELECT_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettings(ITEM_CAT_SELECT_NOTIFICATION, itemId);
                    }
                }
                break;
            case ITEM_CAT_SELECT_ALARM:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        applySound(ITEM_CAT_SELECT_ALARM, itemId);
                    } else {
                        requestWriteSettings(ITEM_CAT_SELECT_ALARM, itemId);
                    }
                }
                break;
            case ITEM_CAT_SHARE:
                if (showShareOption) {
                    Intent sendIntent = null;
                    if (currentPlaylist != null) {
                        // Share from a row uses the same text builder as the options menu's
                        // playlist branch, with the activity title as the fallback.
                        AudioItem item = currentPlaylist.getItem(itemId);
                        if (item != null) {
                            String nowPlaying = buildNowPlayingText(item);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        ActivityTitles.getTitle(this, activityIndex));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case ITEM_CAT_AUDIO_DELETE_FROM_CACHE:
                if (currentPlaylist != null) {
                    AudioItem item = currentPlaylist.getItem(itemId);
                    if (item != null) {
                        // Deletes through the bound cache service when there is one; otherwise it
                        // starts the service with a DELETE intent that names the URL.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(item.url);
                        }
                        else {
                            intent = new Intent("com.example.dangdutkoplocampursari.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.dangdutkoplocampursari.extra.FROM_URI", item.url);
                            startService(intent);
                        }
                    }
                }
                break;
            case ITEM_CAT_AUDIO_REPLAY_TRACK:
                if (audioService != null && currentPlaylist != null) {
                    boolean handled = false;
                    // Replay if currently playing item is selected
                    boolean isPlayingCurrent = (currentPlaylist.isSameAs(
                            audioService.getPlaylist()) && currentPlaylist.isCurrentTrack(itemId));
                    if (isPlayingCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(currentPlaylist.getTrackUrl(itemId), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(currentPlaylist.getTrackUrl(itemId), 0);
                        handled = true;
                    }
                    if (handled) {
                        // Notify adapter item was changed
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case ITEM_CAT_AUDIO_STOP:
                // Stop if it was selected
                if (audioService != null && currentPlaylist != null) {
                    // Stop, like pause below, acts only when the chosen row is the current track
                    // of the playlist the service is playing.
                    if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentTrack(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case ITEM_CAT_AUDIO_PAUSE:
                // Pause if the currently playing track is selected
                if (audioService != null && currentPlaylist != null) {
                    boolean isPlayingCurrent = (currentPlaylist.isSameAs(
                            audioService.getPlaylist()) && currentPlaylist.isCurrentTrack(itemId));
                    if (isPlayingCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case ITEM_CAT_AUDIO_PLAY_TRACK_FROM_CACHE:
            // Both play entries share one path: they make the row current and play it, and
            // playTrackAt binds the service if needed.
            case ITEM_CAT_AUDIO_PLAY_TRACK:
                playTrackAt(itemId);
                eventName();
                getActivityTitleForAnalytics();
                break;
            case ITEM_CAT_AUDIO_DOWNLOAD_CANCEL:
                if (currentPlaylist != null && audioCacheService != null) {
                    AudioItem item = currentPlaylist.getItem(itemId);
                    if (item != null) {
                        AudioCacheService service = audioCacheService;
                        String url = item.url;
                        // Only queued or downloading items are cancelled. The request carries the
                        // URL, the current time and the cache file name, and it is started through
                        // the cache service's context.
                        if (service.currentCache != null && url != null && url.length() > 0) {
                            CacheItem.CacheState state = service.currentCache.getState(url);
                            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                                Intent cancelIntent = new Intent(
                                        "com.example.dangdutkoplocampursari.FileDownloader.action.CANCEL",
                                        null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.example.dangdutkoplocampursari.extra.FROM_URI", url);
                                cancelIntent.putExtra("com.example.dangdutkoplocampursari.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.example.dangdutkoplocampursari.extra.AUDIO_CACHE_FILENAME",
                                        service.currentFilename);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            case ITEM_CAT_AUDIO_DOWNLOAD:
                if (currentPlaylist != null) {
                    AudioItem item = currentPlaylist.getItem(itemId);
                    // Only remote tracks that are not live streams are downloaded, either through
                    // the bound service or by a DOWNLOAD intent with autoplay false.
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.example.dangdutkoplocampursari.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.dangdutkoplocampursari.extra.FROM_URI", item.url);
                            intent.putExtra("com.example.dangdutkoplocampursari.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.requestDownload(item.url);
                        }
                    }
                }
                break;
            // Builds a PLAY intent for this track, with its playlist id, manager prefix and title,
            // and wraps it in a PendingIntent. A second PendingIntent that reloads the playlist
            // JSON rides along inside it. Both go to the cache download with autoplay set, either
            // by a direct call or inside a DOWNLOAD intent.
            case ITEM_CAT_AUDIO_DOWNLOAD_AND_PLAY:
                if (currentPlaylist != null) {
                    AudioItem item = currentPlaylist.getItem(itemId);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so the
                        // playlist-load and play intents stay distinct and are not merged with
                        // each other.
                        int requestCode = IdGenerator.next();
                        Playlist pl = currentPlaylist;
                        String title = item.title;
                        Intent playPauseIntent = new Intent("com.example.dangdutkoplocampursari.audio.action.PLAY", null,
                                this, AudioService.class);
                        playPauseIntent.putExtra("com.example.dangdutkoplocampursari.extra.TRACK_INDEX", itemId);
                        playPauseIntent.putExtra("com.example.dangdutkoplocampursari.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            playPauseIntent.putExtra("com.example.dangdutkoplocampursari.extra.PLAYLIST_ID",
                                    pl.id);
                        }
                        String prefix = Audio582741_PlaylistManager.getPackagePrefix();
                        playPauseIntent.putExtra("com.example.dangdutkoplocampursari.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                        if (title != null && title.isEmpty() == false) {
                            playPauseIntent.putExtra("com.example.dangdutkoplocampursari.extra.TITLE", title);
                        }
                        Intent playlistIntent = Audio582741_PlaylistManager.createLoadIntent(
                                this, "Audio582741_playlist.json");
                        PendingIntent playlistPendingIntent = PendingIntent.getService(this,
                                IdGenerator.next(), playlistIntent, 0);
                        playPauseIntent.putExtra("com.example.dangdutkoplocampursari.extra.PLAYLIST_LOAD_INTENT",
                                playlistPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, playPauseIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        item.url, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.example.dangdutkoplocampursari.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.dangdutkoplocampursari.extra.FROM_URI", item.url);
                                intent.putExtra("com.example.dangdutkoplocampursari.extra.AUTOPLAY", true);
                                intent.putExtra("com.example.dangdutkoplocampursari.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case ITEM_CAT_AUDIO_TRACK_INFO:
                if (currentPlaylist != null) {
                    AudioItem item = currentPlaylist.getItem(itemId);
                    if (item != null) {
                        // Stores the item for onPrepareDialog, which starts the lookup when the
                        // progress dialog is shown.
                        trackInfoItem = item;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(itemParam);
        }
        return true;
    }

    /**
     * Creates the two managed dialogs once; onPrepareDialog fills their content on each showing.
     * Cancelling the progress dialog cancels a running lookup and removes the dialog, so the next
     * request builds a fresh one. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach it, and closing it clears
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // With no task running, a cancel leaves trackInfoItem and the dialog as
                        // they are.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            Audio582741.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return progressDialog;
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                return builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For the info dialog, it fills the title and shows each optional section (artist, album,
     * year, stream status, description) with its heading and divider only when its text is
     * non-empty. For the progress dialog, it starts the lookup that fits the item: remote for live
     * streams, from the asset file descriptor for bundled assets, and local otherwise. Each lookup
     * ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // A missing or empty title shows the track_has_no_title text.
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    tv = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    tv = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    tv = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    tv = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so it runs after the new description
                            // has been laid out; only the description branch restores the offset.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;
                    // A live stream is fetched remotely unless its URL is the last one that gave
                    // no metadata. In that case the item's own info is shown at once with empty
                    // metadata.
                    if (item.type.isLiveStream()) {
                        if (differsFromLastBad(item.url)) {
                            trackInfoItem = item;
                            // Cancelled or not, the info dialog is shown with whatever metadata
                            // came back. Only a completed lookup may replace the item's
                            // description.
                            TrackInfoCallback callback = new TrackInfoCallback() {
                                @Override
                                public void onTrackInfoCompleted(boolean cancelled,
                                                                 AudioItem audioItem,
                                                                 TrackMetadata metadata,
                                                                 CharSequence description) {
                                    if (cancelled == false) {
                                        if (description != null && description.length() > 0) {
                                            item.description = description.toString();
                                        }
                                        showTrackInfo(item, metadata);
                                    } else {
                                        // Cancelled
                                        showTrackInfo(item, metadata);
                                    }
                                }
                            };
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(item.url);
                        } else {
                            // No point doing it twice
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfoCompleted(boolean cancelled,
                                                             AudioItem audioItem,
                                                             TrackMetadata metadata,
                                                             CharSequence description) {
                                if (cancelled == false) {
                                    if (description != null && description.length() > 0) {
                                        item.description = description.toString();
                                    }
                                    showTrackInfo(item, metadata);
                                } else {
                                    // Cancelled
                                    showTrackInfo(item, metadata);
                                }
                            }
                        };
                        if (item.isAsset()) {
                            // Read the track info from the bundled asset
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String filename = item.url;
                                // Assets inside a playlist folder are opened as folder/url; for
                                // example, folder music and url a.mp3 open music/a.mp3. An empty
                                // or null folder opens the url as it is.
                                String playlistFolder = currentPlaylist.folder;
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    filename = playlistFolder + "/" + filename;
                                }
                                assetTask.execute(getAssets().openFd(filename));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                            Toast.makeText(Audio582741.this,
                                                getString(R.string.unable_to_retrieve_track_info, item.url),
                                                Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            LocalTrackInfoTask localTask = new LocalTrackInfoTask(callback);
                            trackInfoTask = localTask;
                            localTask.execute(item.url);
                        }
                    }
                } else {
                    // Without an item there is nothing to fetch, so the progress dialog is closed
                    // with a toast.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                Audio582741.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                Toast.makeText(Audio582741.this,
                                        R.string.track_has_no_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Reads the player type, binds AudioService unless a bind is already in place or pending, and
     * registers the three local receivers before resyncing the controls. BIND_AUTO_CREATE creates
     * the service if it is not running. onStop undoes each of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Set the player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the AudioService
        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent(
                    "com.example.dangdutkoplocampursari.audio.action.START",
                    null, this, AudioService.class);
            bindIntent.putExtra("com.example.dangdutkoplocampursari.extra.PLAYER_TYPE", 0);
            bindService(bindIntent,
                    audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Register the receiver so we know about state changes
            IntentFilter intentFilter = new IntentFilter(
                    "com.example.dangdutkoplocampursari.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.example.dangdutkoplocampursari.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.example.dangdutkoplocampursari.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.example.dangdutkoplocampursari.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.example.dangdutkoplocampursari.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Register the receiver so we know about ringtone results
            IntentFilter intentFilter = new IntentFilter(
                    "com.example.dangdutkoplocampursari.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.example.dangdutkoplocampursari.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Register the receiver so we know about playlist changes
            IntentFilter intentFilter = new IntentFilter(
                    "com.example.dangdutkoplocampursari.Audio582741.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.example.dangdutkoplocampursari.Audio582741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.example.dangdutkoplocampursari.Audio582741.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.example.dangdutkoplocampursari.Audio582741.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.example.dangdutkoplocampursari.Audio582741.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        intentFilter);
            }
        }
        refreshPlayerControls();
    }

    /**
     * True when the service's playlist isSameAs the displayed one. Most UI updates driven by the
     * service are gated on this check.
     */
    private boolean isPlayingCurrent() {
        return (audioService != null && currentPlaylist != null &&
                currentPlaylist.isSameAs(audioService.getPlaylist())
        );
    }

    private boolean blinkVisible = false;
    /**
     * Created during construction on the activity's thread, so posts from lookup callbacks run on
     * the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * The view is looked up lazily and cached.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Also stores the text in statusText, which is saved across rotation and compared with
     * no_track by the receivers and refreshPlayerControls.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Polls the service position once a second while it plays, updating the bar and the current
     * time. It reschedules itself only while isPlaying is true, so a pause or stop ends the loop.
     * A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Resyncs the player bar with the service. When the service plays this playlist, it enables
     * the bar, sets the maximum to the duration, fills both times, sets the now-playing title if
     * the title is missing or no_track, and starts polling if the service is playing. Otherwise
     * every control returns to its idle state and the list is redrawn. Each call also sets a seek
     * listener.
     */
    private void refreshPlayerControls() {
        // Hook up the controls
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // We also set the title to the currently playing track
                    // The track title is also set in the audioServiceReceiver
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(
                                    getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Get the current position
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ?
                            TimeFormatter.format(duration) : "0:00");
                    // Update the progress bar
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Progress set by code arrives with fromUser false, so the polling loop
                        // never feeds back into seekTo. The time label follows a drag even when
                        // another playlist is playing.
                        if (fromUser == true) {
                            if (audioService != null) {
                                if (isPlayingCurrent()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBarParam) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBarParam) {

                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Reset all playback-related controls to default state
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlinker();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Needs currentTimeView; before that view is first looked up, nothing is stopped.
     */
    private void resetBlinker() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands a freshly loaded playlist to the service. If the service holds a playlist that differs
     * field by field, it must still be the same playlist by isSameAs, or the method returns
     * without touching the service. The new playlist's current index is then pointed at the
     * service's current track, found first by equals and then by case-insensitive URL. The player
     * state is copied, and the service gets the new object with start position 0.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                Playlist current = currentPlaylist;
                boolean same = true;
                // When the two objects are not the same instance, a field-by-field comparison
                // decides whether they differ.
                if (current != servicePlaylist) {
                    // This instanceof test is false only when current is null, which counts as
                    // different.
                    if (current instanceof Playlist) {
                        Playlist other = current;
                        if (!ObjectUtils.equal(servicePlaylist.name, other.name)
                                || !ObjectUtils.equal(servicePlaylist.id, other.id)
                                || !ObjectUtils.equal(servicePlaylist.source, other.source)
                                || !ObjectUtils.equal(servicePlaylist.folder, other.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, other.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.className, other.className)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, other.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.timestamp, other.timestamp)
                                || !ObjectUtils.equal(servicePlaylist.items, other.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, other.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service's own index is trusted while it still points at the item being
                    // played.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Find the service's current track in the new playlist
                        AudioItem item = audioService.getCurrentItem();
                        index = -1;
                        if (item != null) {
                            if (playlist.items != null) {
                                int size = playlist.items.size();
                                for (int k = 0; k < size; k++) {
                                    if (item.equals(playlist.items.get(k))) {
                                        index = k;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String url = item.url;
                                if (playlist.items != null && url != null) {
                                    int size = playlist.items.size();
                                    for (int k = 0; k < size; k++) {
                                        if (url.equalsIgnoreCase(playlist.items.get(k).url)) {
                                            index = k;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // If the track is not found, the index stays -1 and the playlist's current
                    // index is left unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playerState = audioService.getPlayerState();
            }
            // Also reached when the service has no playlist yet, which simply installs the new
            // one.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    private int rotation = -1;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.example.dangdutkoplocampursari.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.example.dangdutkoplocampursari.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED both adopt the manager's current
     * playlist with the user's saved modes, sync it into the service and redraw. LOADED also saves
     * the state, resyncs the controls and restarts the pause blink. NOT_LOADED falls back to
     * expanding from resources, and an ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.dangdutkoplocampursari.Audio582741.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before currentPlaylist is replaced: true if the service has no
                // playlist or its playlist matches the old displayed one.
                boolean isPlayingCurrent = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist pl = Audio582741_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    currentPlaylist = pl;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();

                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());
                    savePlaylistState();

                    // Hands over the new object even when syncServicePlaylist returned early.
                    if (isPlayingCurrent) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }

                    // Sync UI with service state
                    refreshPlayerControls();

                    if (audioService != null && isPlayingCurrent() &&
                        audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        // Starts the blink here as the Paused branch of AudioServiceReceiver does.
                        // The running flag keeps a second tick chain from being posted.
                        if (blinker != null && !blinker.running) {
                            // Since we're paused, start the blinker
                            blinker.handler.postDelayed(blinker.tick, blinker.interval);
                            blinker.running = true;
                        }
                    }
                }
            } else if ("com.example.dangdutkoplocampursari.Audio582741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.example.dangdutkoplocampursari.Audio582741.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingCurrent = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist pl = Audio582741_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    currentPlaylist = pl;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();

                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());

                    if (isPlayingCurrent) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                // Stops the spinner even when the manager had no playlist to hand back.
                stopRefreshProgress();
            } else if ("com.example.dangdutkoplocampursari.Audio582741.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to show
            } else if ("com.example.dangdutkoplocampursari.Audio582741.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.example.dangdutkoplocampursari.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws on a status name that PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            // Not handled
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registers currentPlaylist with the manager and asks it to save to the JSON file. The intent
     * carries only the file name, so the playlist saved is the one registered just before.
     */
    private void savePlaylistState() {
        Intent intent = new Intent(
                "com.example.dangdutkoplocampursari.Audio582741.PlaylistManager.action.SAVE",
                null, this, Audio582741_PlaylistManager.class);
        intent.putExtra("com.example.dangdutkoplocampursari.PlaylistManager.extra.FILENAME",
                "Audio582741_playlist.json");
        Audio582741_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Background pass that checks each track's cache record against the files on disk and the
     * current playback state. It returns whether anything changed, so onPostExecute can redraw the
     * list. The activity field must be set before execute, since doInBackground reads everything
     * through it. The loops stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio582741 activity;
        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.currentPlaylist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                // Read-only media still counts, because only the existence of files is checked.
                boolean externalStorageAvailable = (Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingCurrent = activity.currentPlaylist.isSameAs(
                            activity.audioService.getPlaylist());
                    // When another playlist is playing, the comparison item is AudioItem.empty().
                    AudioItem playingItem = isPlayingCurrent ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String audioFile = item.url;
                        boolean isPlaying = false;
                        if (playingItem != null && item.url != null && playingItem.url != null) {
                            // Tracks are matched to the playing item by AudioItem.getBaseName,
                            // ignoring case, rather than by full URL.
                            String audioFileTitle = AudioItem.getBaseName(item.url);
                            String playingTitle = AudioItem.getBaseName(playingItem.url);
                            isPlaying = audioFileTitle.equalsIgnoreCase(playingTitle);
                        }
                        if (activity.audioCacheService.hasItem(audioFile)) {
                            CacheItem cacheItem =
                                    activity.audioCacheService.getCacheItem(audioFile);
                            // A cached flag whose file is gone is cleared. A DOWNLOADED record is
                            // marked cached if its file exists or reset to NONE if not, and counts
                            // as a change either way.
                            if (cacheItem.isCached) {
                                boolean exists = (externalStorageAvailable &&
                                        activity.cachedFileExists(cacheItem.fileName));
                                if (!exists) {
                                    activity.audioCacheService.setItemFlag(audioFile, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = (externalStorageAvailable &&
                                        activity.cachedFileExists(cacheItem.fileName));
                                if (exists) {
                                    activity.audioCacheService.setItemFlag(audioFile, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(audioFile, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState status = cacheItem.state;
                            // With auto-download on, queued remote tracks that are not live
                            // streams get a download request.
                            if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                boolean needsDownload = (item.isRemote() == true &&
                                        (item.type.isLiveStream() == false));
                                if (needsDownload) {
                                    activity.audioCacheService.requestDownload(item.url);
                                }
                            } else if (status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark becomes STOPPED once that track is
                                // no longer the one playing.
                                if (!isPlayingCurrent || !isPlaying) {
                                    // It is no longer playing
                                    activity.audioCacheService.setItemStatus(audioFile, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The matching track's state is then rewritten from the service as
                        // STREAMING, PLAYING or PAUSED.
                        if (isPlayingCurrent && isPlaying) {
                            // Restore the playing state of the current track
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(
                                            audioFile, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(
                                            audioFile, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(
                                        audioFile, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service, only the on-disk checks run.
                    int size = activity.currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String audioFile = item.url;
                        if (activity.audioCacheService.hasItem(audioFile)) {
                            CacheItem cacheItem =
                                    activity.audioCacheService.getCacheItem(audioFile);
                            if (cacheItem.isCached) {
                                boolean exists = (externalStorageAvailable &&
                                        activity.cachedFileExists(cacheItem.fileName));
                                if (!exists) {
                                    activity.audioCacheService.setItemFlag(audioFile, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = (externalStorageAvailable &&
                                        activity.cachedFileExists(cacheItem.fileName));
                                if (exists) {
                                    activity.audioCacheService.setItemFlag(audioFile, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(audioFile, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }
        @Override
        protected void onCancelled() {
        }
        @Override
        protected void onPostExecute(Object result) {
            // Redraws only when the task was not cancelled and something changed.
            boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    // A UI update may be needed
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Applies playback broadcasts from the service and ignores all of them while the service plays
     * another playlist. STATE_CHANGED updates the buttons, bar, time and blink and redraws the
     * list. POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR
     * shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlayingCurrent = isPlayingCurrent();
            if (!isPlayingCurrent) {
                return;
            }
            if ("com.example.dangdutkoplocampursari.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.example.dangdutkoplocampursari.extra.STATE");
                intent.getIntExtra("com.example.dangdutkoplocampursari.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlayerState name.
                AudioService.PlayerState state =
                        AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Shows pause straight away and zeroes the bar while the track prepares.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Change the play button to a pause button
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Sync the UI with the current player and state
                        refreshPlayerControls();

                        // Change the play button to a pause button
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        break;
                    // The blink starts only if it is not already running, so repeated Paused
                    // broadcasts do not stack tick chains.
                    case Paused:
                        // Change the pause button to a play button
                        updatePlayPauseButtons(false);
                        // Start blinking the current position time
                        if (blinker != null && blinker.running == false) {
                            blinker.handler.postDelayed(
                                    blinker.tick, blinker.interval);
                            blinker.running = true;
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        // Turn the pause button into a play button
                        updatePlayPauseButtons(false);
                        resetBlinker();
                        // Clear the title text unless it is the no-track message
                        if (statusText != null && 
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        // Not handled
                        break;
                }
                // Refresh the playlist so the right icons are shown
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.dangdutkoplocampursari.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seekbar
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.example.dangdutkoplocampursari.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.example.dangdutkoplocampursari.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the track title
                String titleOrArtist = intent.getStringExtra("com.example.dangdutkoplocampursari.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the player is stopped, a real title that is
                // already shown is blanked instead of replaced.
                if (titleOrArtist == null || titleOrArtist.length() == 0) {
                    titleOrArtist = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    titleOrArtist = "";
                }
                setTrackTitle(titleOrArtist);
            } else if ("com.example.dangdutkoplocampursari.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing now
            } else if ("com.example.dangdutkoplocampursari.broadcast.ERROR".equals(action)) {
                // Show the error in the track title
                String errorMessage = intent.getStringExtra("com.example.dangdutkoplocampursari.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * On connect, it keeps the service instance, resyncs the controls and the pause blink, then
     * reconciles the playlists. A service with no tracks gets the displayed playlist. A matching
     * service playlist replaces the displayed object, so both share one instance. A pending
     * autoPlayTrack, or track 0 when pendingFirstTrack is set, is played afterwards, and the mode
     * indicators are refreshed.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            // The service is taken from the binder's serviceRef; the null checks below cover a
            // null result.
            audioService = (AudioService) binder.serviceRef.get();
            // Marks the bind complete.
            audioServiceBound = true;

            // Sync UI with service state
            refreshPlayerControls();

            if (audioService != null && isPlayingCurrent() &&
                audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinker != null && !blinker.running) {
                    // Since we're paused, start the blinker
                    blinker.handler.postDelayed(blinker.tick, blinker.interval);
                    blinker.running = true;
                }
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                if (pl == null || pl.size() == 0) {
                    // We have no playlist, or we have no tracks
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (currentPlaylist.isSameAs(pl)) {
                        currentPlaylist = pl;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                }

                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingFirstTrack = false;
                }
                else if (pendingFirstTrack)
                {
                    playTrackAt(0);
                    pendingFirstTrack = false;
                }
            }

            updateShuffleIndicator(resolveShuffleMode());
            updateRepeatIndicator(resolveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only clears the flag; audioService keeps its last value until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * On connect, it points the cache service at the shared audio_cache.dat file: it loads that
     * file when no cache is open, or registers and saves the open cache before switching. Then, if
     * this activity's own cache file is known and is not the current one, AudioCacheLoader is
     * started to merge it into the shared cache and delete it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            // Sync with current content cache file
            AudioCacheService cacheService = audioCacheService;
            String path = "audio_cache.dat";
            if (path != null && path.length() > 0) {
                if (cacheService.currentCache == null) {
                    cacheService.switchCache(path, false);
                } else {
                    // Switch to the global cache we're using now
                    if (!path.equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename == null ||
                                cacheService.currentFilename.length() <= 0) {
                            // There was no current cache.
                            cacheService.switchCache(path, true);
                        } else {
                            // Before we switch caches,
                            // we must check this one in
                            AudioCacheService.registerCache(
                                    cacheService.currentFilename,
                                    cacheService.currentCache);
                            cacheService.saveCache(cacheService.currentFilename);
                            cacheService.switchCache(path, false);
                        }
                    }
                }
            }
            // Merge this activity's cache file into the shared cache, then delete it
            cacheService = audioCacheService;
            path = "Audio582741_cache.dat";
            if (path != null && path.length() > 0) {
                if (!AudioCacheService.isNotFound(cacheService, path)) {
                    if (!path.equals(cacheService.currentFilename)) {
                        Intent intent = new Intent(cacheService,
                                AudioCacheLoader.class);
                        intent.putExtra("com.example.dangdutkoplocampursari.extra.FILENAME", path);
                        intent.putExtra("com.example.dangdutkoplocampursari.extra.MERGE_AND_DELETE", true);
                        cacheService.startService(intent);
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheApi = null;
        }
    };

    /**
     * When true, the next service connection or playlist refresh plays track 0; onCreate sets it
     * to false.
     */
    private boolean pendingFirstTrack;

    /**
     * Loads the banner again once the base activity signals the delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Expands the refresh item's action view as a progress indicator. If the menu is not built
     * yet, the request is remembered in startProgressWhenReady.
     */
    protected void startRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.expandActionView();
            startProgressWhenReady = false;
        } else {
            // Set a flag that we need to start the progress once the menu item is ready
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any remembered request, so a menu built later does not start the spinner.
     */
    protected void stopRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position on every pause, so refreshList can restore it.
        saveListPosition();
        retainingInstance = false;
    }
    
    /**
     * Undoes what onStart set up. It saves the manager playlist unless the manager is already
     * saving or expanding, cancels the cache sync, unbinds, unregisters the receivers, drops the
     * cached title and seek views that the next refresh looks up again, and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable &&
            Audio582741_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylistState();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the AudioService, also when the bind has not completed or has dropped
        if (audioServiceBound || bindRequested) {
            // Resetting both flags lets the next onStart bind again.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Cancels any running track-info lookup and drops the service reference before the base class
     * tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
}
