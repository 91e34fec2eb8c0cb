package com.torvalin.dangdutkoplocampursari;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of a playlist with one MediaPlayer. The screen binds it and sends the PLAY,
 * PAUSE, STOP, PREV and NEXT actions as Intents; every change is reported by local broadcast.
 * The playlist object is shared with the screen, so both see one cursor.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {

    enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.example.dangdutkoplocampursari.audio.action.";
    static final String ACTION_PLAY = ACTION + "PLAY";
    static final String ACTION_PAUSE = ACTION + "PAUSE";
    static final String ACTION_STOP = ACTION + "STOP";
    static final String ACTION_PREV = ACTION + "PREV";
    static final String ACTION_NEXT = ACTION + "NEXT";
    private static final String BROADCAST = "com.example.dangdutkoplocampursari.broadcast.";
    static final String BROADCAST_STATE_CHANGED = BROADCAST + "STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST + "POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST + "TRACK_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST + "ERROR";
    private static final String EXTRA = "com.example.dangdutkoplocampursari.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA + "TRACK_INDEX";
    static final String EXTRA_STATE = EXTRA + "STATE";
    static final String EXTRA_SEEK_POSITION = EXTRA + "SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRA + "NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = EXTRA + "ERROR_MESSAGE";

    /** The running service, so that the playlist manager's thread can reach it. */
    private static volatile AudioService instance;

    /** Where the next prepared track starts, in milliseconds; used once. */
    int startPosition = 0;
    private Playlist playlist;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    /** The track in the player (null when stopped) and its index in the playlist. */
    private AudioItem currentItem;
    private int currentIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so an adopt still queued on the main thread finds no service.
        instance = null;
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or any other action including START, does nothing.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without a track index, the playlist's cursor is used.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX,
                    playlist != null ? playlist.getCurrentIndex() : -1));
        } else if (ACTION_PAUSE.equals(action)) {
            // A pause while preparing is ignored, and the track still starts once prepared.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                // previous and next give -1 when there is no track, and playTrack ignores that.
                playTrack(playlist.previous());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playTrack(playlist.next(Playlist.TrackAdvance.MANUAL));
            }
        }
        // The START action only binds: nothing to do.
        return START_NOT_STICKY;
    }

    /**
     * Resumes when paused on this very track, otherwise plays the track from the start. No
     * index (-1) means the first track of the playlist's order.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // A playlist without a cursor also arrives here as -1.
        if (index == -1) {
            index = playlist.next(Playlist.TrackAdvance.MANUAL);
        }
        // Resuming needs the same index and the same URL, because after adopt the playlist may
        // hold another track at that index.
        if (state == PlayerState.Paused && index == currentIndex
                && AudioItem.isSame(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlayerState.Playing);
        } else {
            playTrack(index);
        }
    }

    /** Loads the track into the player and prepares it; an invalid index (-1) does nothing. */
    private void playTrack(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The cursor moves before loading, so a failed load still leaves it on this track.
        playlist.setCurrentIndex(index);
        currentIndex = index;
        currentItem = playlist.getItem(index);
        // MediaPlayer accepts a data source only when idle, and reset brings it back there from
        // any state.
        player.reset();
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Folder "songs" and URL "a.mp3" open the asset "songs/a.mp3".
                String path = (folder != null && folder.length() > 0) ?
                        folder + "/" + currentItem.url : currentItem.url;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                            afd.getLength());
                } finally {
                    // The player keeps its own handle on the descriptor, so it can be closed once
                    // setDataSource returns.
                    afd.close();
                }
            } else {
                player.setDataSource(currentItem.url);
            }
            // Preparation ends in onPrepared, or in onError.
            player.prepareAsync();
        } catch (Exception e) {
            // A failed load stops the player and skips both the Preparing state and the track
            // broadcasts.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
            return;
        }
        // The broadcasts go out in this order: state, then track, then now-playing text.
        setState(PlayerState.Preparing);
        send(new Intent(BROADCAST_TRACK_CHANGED));
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
    }

    private void stop() {
        // The player is reset, not released, so the same player serves the next track.
        player.reset();
        currentItem = null;
        currentIndex = -1;
        setState(PlayerState.Stopped);
    }

    /** Stops, then reports the error (after the stop, so the screen keeps the message). */
    private void fail(String detail) {
        // The title is taken before stop, which clears the current item and would leave the title
        // "".
        String title = getNowPlayingText();
        stop();
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                getString(R.string.audio_error_playing, title, detail)));
    }

    private void setState(PlayerState newState) {
        if (state != newState) {
            state = newState;
            if (playlist != null) {
                // The state is mirrored in the shared playlist so the screen can read it without
                // the broadcast.
                playlist.playerState = newState;
            }
            // This is sent only on a real change.
            send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()));
        }
    }

    private void send(Intent intent) {
        // Receivers' filters must list CATEGORY_DEFAULT, since every intent sent here carries it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Seeking before start makes playback begin at the requested place. Setting it back to 0
        // keeps it from carrying over to the next track.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(PlayerState.Playing);
    }

    /** Goes on as the playlist's repeat and shuffle modes say; stops when nothing follows. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTOMATIC lets the playlist's repeat mode decide, and -1 means playback has reached the
        // end.
        int next = (playlist != null) ? playlist.next(Playlist.TrackAdvance.AUTOMATIC) : -1;
        if (next == -1) {
            stop();
        } else {
            playTrack(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("error " + what + ", " + extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        send(new Intent(BROADCAST_POSITION_CHANGED)
                .putExtra(EXTRA_SEEK_POSITION, getCurrentPosition()));
    }

    /** Called from the playlist manager's thread when it has loaded a playlist. */
    static void onPlaylistLoaded(Playlist loaded) {
        adopt(loaded);
    }

    /** Called from the playlist manager's thread when it has expanded a playlist. */
    static void onPlaylistExpanded(Playlist expanded) {
        adopt(expanded);
    }

    /**
     * On the main thread, a running service that holds the same playlist takes the given one,
     * keeping the cursor on the track in the player.
     */
    private static void adopt(final Playlist given) {
        // Callers run on another thread, so this is posted to the main thread, where the service's
        // fields are used.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && given != null
                        && given.isSameAs(service.playlist)) {
                    // The cursor is copied over only while a track is loaded and its index fits
                    // the new list.
                    if (service.currentItem != null && given.isValidIndex(service.currentIndex)) {
                        given.setCurrentIndex(service.currentIndex);
                    }
                    service.playlist = given;
                }
            }
        });
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPrevAction() {
        return ACTION_PREV;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    /** The service never starts playback on its own, so there is nothing to switch off. */
    void setAutoPlay(boolean autoPlay) {
    }

    PlayerState getPlayerState() {
        return state;
    }

    boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    boolean isPaused() {
        return state == PlayerState.Paused;
    }

    boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    /** Playing a remote track (from its URL, not from a file). */
    boolean isStreaming() {
        return isPlaying() && currentItem != null && currentItem.isRemote();
    }

    boolean hasTrack() {
        return currentItem != null;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The title of the track in the player, or its URL when it has none; "" without a track. */
    String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return (currentItem.title != null && currentItem.title.length() > 0) ?
                currentItem.title : currentItem.url;
    }

    /** Seeks a playing or paused track; while preparing, the track starts there instead. */
    void seekTo(int position) {
        // While stopped, a seek is ignored.
        if (state == PlayerState.Playing || state == PlayerState.Paused) {
            player.seekTo(position);
        } else if (state == PlayerState.Preparing) {
            // onPrepared uses it once, then sets it back to 0.
            startPosition = position;
        }
    }

    /** Milliseconds into the track, or -1 when no track is prepared. */
    int getCurrentPosition() {
        // While preparing or stopped, the player is not asked for a position.
        return (state == PlayerState.Playing || state == PlayerState.Paused) ?
                player.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds, or -1 when no track is prepared. */
    int getDuration() {
        return (state == PlayerState.Playing || state == PlayerState.Paused) ?
                player.getDuration() : -1;
    }
}
