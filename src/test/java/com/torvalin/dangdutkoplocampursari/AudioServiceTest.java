/*
 * Robolectric tests that drive playback by tapping rows and buttons on the audio screen and then
 * read the resulting state back from AudioService. setUp goes offline, registers a media info for
 * each source (1000 ms for each bundled track, 2000 ms for REMOTE, 3000 ms for STREAM), launches
 * the screen and fetches the same AudioService instance the host bound. Every helper that acts on
 * the screen ends with Host.run, so startService intents sent by the screen reach the service
 * before the next assertion. Playback time only moves when play or finish idles the main looper
 * clock.
 */
package com.torvalin.dangdutkoplocampursari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.addException;
import static org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Playback through the audio screen, with AudioService started and bound as the host does it.
 * The media info of each source is the device's part: the tests register it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The player never opens these URLs: the shadow player plays whatever media info is registered
     * under the same data source.
     */
    private static final String REMOTE = "http://localhost:18080/files/remote.wav";
    private static final String STREAM = "http://localhost:18080/stream";

    /**
     * Built by Host.launch in setUp; the tests read its views.
     */
    private Audio582741 screen;
    /**
     * Host caches one service per class, so this is the instance the screen is bound to.
     */
    private AudioService service;

    @Before
    public void setUp() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // Offline the screen builds its list from the arrays at once.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // A bundled track's source is its file descriptor; it is known by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Each bundled track's key is built from its file descriptor's start offset, through the
        // transform above, so it matches the data source the player gets for the same asset.
        for (String name : new String[] {"track1.wav", "track2.wav", "track3.wav"}) {
            AssetFileDescriptor afd = app.getAssets().openFd(name);
            // MediaInfo(1000, 0) is a 1000 ms track with no preparation delay, so playback starts
            // as soon as the looper runs.
            addMediaInfo(toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                    new MediaInfo(1000, 0));
            // Only the offset is needed for the key, so the descriptor is closed once the key is
            // built.
            afd.close();
        }
        // A 2000 ms duration, which the screen shows as "0:02" in tapPlaysTheTrack.
        addMediaInfo(toDataSource(REMOTE), new MediaInfo(2000, 0));
        addMediaInfo(toDataSource(STREAM), new MediaInfo(3000, 0));
        // Media info must be registered before this, because a tap hands the player its source and
        // the shadow player looks that source up then.
        screen = Host.launch();
        // Returns the instance launch already created, not a new one.
        service = Host.service(AudioService.class);
    }

    private void tap(int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        ((ViewGroup) list.getChildAt(0)).getChildAt(row).performClick();
        Host.run();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        Host.run();
    }

    /** Lets the player run for the given time. */
    private void play(long millis) {
        // Advancing the main looper clock moves the shadow player's position and fires completions
        // and scheduled errors that fall due within the period.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.run();
    }

    /** Lets the current track play to its end. */
    private void finish() {
        // Idles for the remaining time, for example 1000 - 400 = 600 ms on a bundled track paused
        // at 400 ms.
        play(service.getDuration() - service.getCurrentPosition());
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private int index() {
        return service.getPlaylist().getCurrentIndex();
    }

    /**
     * A track counts as playing only when the service state, the cursor, the shown title and the
     * play/pause button swap all agree.
     */
    private void assertPlaying(int index, String title) {
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals(index, index());
        assertEquals(title, text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    @Test
    public void tapPlaysTheTrack() {
        tap(3);
        assertPlaying(3, "Remote tone");
        assertEquals("0:02", text(R.id.time_total));
    }

    @Test
    public void pauseResumesWhereItWasAndStopStops() {
        tap(1);
        play(400);
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        click(R.id.play);
        assertPlaying(1, "Tone C sharp");
        // The 50 ms tolerance allows for rounding in the shadow player's position.
        assertEquals(400, service.getCurrentPosition(), 50);

        // Stop is only on the options menu, so the menu callback is called directly.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        Host.run();
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertTrue(shown(R.id.play));
        // Stopping also resets the shown position.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        tap(0);
        click(R.id.next);
        assertPlaying(1, "Tone C sharp");
        click(R.id.next);
        assertPlaying(2, "Tone E");
        click(R.id.prev);
        assertPlaying(1, "Tone C sharp");
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        tap(0);
        finish();
        // With the default repeat mode, finishing track 0 moves on to track 1.
        assertPlaying(1, "Tone C sharp");
        // Row 4 is the last of the five rows, so finishing it leaves nothing to play next.
        tap(4);
        finish();
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertTrue(shown(R.id.play));

        // One tap moves the repeat mode to ONE_TRACK.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        tap(2);
        finish();
        assertPlaying(2, "Tone E");
        // Repeating one track restarts it from position 0 rather than advancing.
        assertEquals(0, service.getCurrentPosition(), 50);

        // A second tap moves it to ALL_TRACKS, so finishing the last row wraps to row 0.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        tap(4);
        finish();
        assertPlaying(0, "Tone A");
    }

    @Test
    public void shufflePlaysEveryTrackOnceBeforeRepeating() {
        click(R.id.indicator_shuffle);
        // Two taps give ALL_TRACKS, as in completionFollowsTheRepeatMode, so the shuffled order
        // wraps round instead of stopping.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        // Read straight from the playlist so the test knows the order before starting at its first
        // entry.
        List<Integer> order = service.getPlaylist().shuffleOrder;
        tap(order.get(0));
        List<Integer> played = new ArrayList<>();
        // Five finishes play each of the five tracks once; the fifth wraps back to order.get(0).
        for (int i = 0; i < 5; i++) {
            played.add(index());
            finish();
        }
        assertEquals(order, played);
        assertEquals(order.get(0).intValue(), index());
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tap(3);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        assertEquals(2000, bar.getMax());
        // fromUser = true makes the listener treat this as a drag, which asks the service to seek.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        Host.run();
        assertEquals(1500, service.getCurrentPosition(), 50);
        assertEquals(1500, bar.getProgress(), 50);
        // 1500 ms shows as "0:01": the seconds are rounded down.
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void anUnplayableSourceShowsItsError() {
        MediaInfo broken = new MediaInfo(2000, 0);
        // An error 500 ms in, with what = MEDIA_ERROR_UNKNOWN (1) and extra = MEDIA_ERROR_IO
        // (-1004), the two numbers the title shows.
        broken.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        // Registering again under the same data source replaces the 2000 ms info from setUp for
        // this test.
        addMediaInfo(toDataSource(REMOTE), broken);
        tap(3);
        // 600 ms passes the 500 ms error offset.
        play(600);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals("Unable to play Remote tone (error 1, -1004)", text(R.id.track_title));
        assertTrue(shown(R.id.play));

        // Makes the shadow player throw this IOException when it is given the stream's source, so
        // playback fails before it starts and the exception message is shown.
        addException(toDataSource(STREAM), new IOException("connection refused"));
        tap(4);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals("Unable to play Live radio (connection refused)", text(R.id.track_title));
    }
}
