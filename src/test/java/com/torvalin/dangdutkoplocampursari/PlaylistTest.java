/*
 * Robolectric tests for the playlist manager's jobs and the Playlist cursor rules. setUp clears
 * the static current playlist, goes online and records each manager broadcast as its action
 * suffix, with ":" and the status extra when one is present, for example
 * "PLAYLIST_NOT_LOADED:NOT_FOUND". The screen tests launch through Host and wait with awaitEvent
 * until the last recorded broadcast is the expected one, then compare the full list, so an extra
 * or missing broadcast fails. A playlist file is written ahead of time by saveFile, and its age is
 * set through its modification time. The last two tests build a Playlist directly and check next,
 * previous and the shuffle order.
 */
package com.torvalin.dangdutkoplocampursari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The playlist jobs: the screen gets its list through Audio582741_PlaylistManager (load, expand,
 * save, refresh, cancel), or at once from the arrays when offline; and the cursor rules.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The common prefix of the manager's actions; the broadcast names are appended after
     * "broadcast.".
     */
    private static final String PREFIX = "com.example.dangdutkoplocampursari.Audio582741.PlaylistManager.";
    /**
     * Stored in the app's private files, found through getFileStreamPath.
     */
    private static final String FILE = "Audio582741_playlist.json";
    /**
     * One day in milliseconds: a file two days old is treated as stale and one a minute old is
     * loaded.
     */
    private static final long DAY = 86400000L;

    private Application app;
    /**
     * Filled by the receiver registered in setUp, in arrival order.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The current playlist is static and outlives a test, so it is cleared first.
        Audio582741_PlaylistManager.setCurrentPlaylist(null);
        // Online by default, so a launch goes through the manager.
        network(true);
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + b);
        }
        // A filter only matches an intent whose categories it all lists, so this admits broadcasts
        // that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(
                        "com.example.dangdutkoplocampursari.PlaylistManager.extra.STATUS");
                // Strips the prefix, leaving e.g. "PLAYLIST_SAVED" or "ERROR:CANCELLED_LOADING".
                events.add(intent.getAction().substring((PREFIX + "broadcast.").length())
                        + (status == null ? "" : ":" + status));
            }
        }, filter);
    }

    private void network(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the offline case is shown.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED) : null);
    }

    /** Runs the host until the broadcasts so far end with the given one. */
    private void awaitEvent(String last) {
        // Fails after Host.runUntil's 10 s limit and prints what did arrive.
        assertTrue("waited for " + last + ", got " + events,
                Host.runUntil(() -> !events.isEmpty() && events.get(events.size() - 1).equals(last)));
    }

    private List<String> arrayTitles() {
        return Arrays.asList(app.getResources().getStringArray(R.array.Audio582741_track_titles));
    }

    /** The titles of the rows the screen shows. */
    private static List<String> rows(Audio582741 activity) {
        // The rows sit in the recycler's first child.
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /** The options menu the action bar shows. */
    private static Menu optionsMenu(Audio582741 activity) {
        // Walks the decor view's tree breadth-first by appending children to the list being
        // iterated, and returns the menu of the first ActionMenuView found.
        List<View> views = new ArrayList<>(Arrays.asList(activity.getWindow().getDecorView()));
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            if (v instanceof ActionMenuView) {
                return ((ActionMenuView) v).getMenu();
            }
            for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++) {
                views.add(((ViewGroup) v).getChildAt(k));
            }
        }
        throw new AssertionError("no action bar menu");
    }

    private File file() {
        return app.getFileStreamPath(FILE);
    }

    /** A saved playlist of the section's tracks whose first title is "Saved", ageMillis old. */
    private void saveFile(long ageMillis) throws Exception {
        Resources res = app.getResources();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // The id that firstStartExpandsSavesAndShowsTheList expects from an expansion.
        expander.name = "Audio582741/playlist_0";
        expander.addTracks(res.getStringArray(R.array.Audio582741_track_files),
                res.getStringArray(R.array.Audio582741_track_titles),
                res.getStringArray(R.array.Audio582741_track_descriptions),
                res.getStringArray(R.array.Audio582741_track_types));
        Playlist playlist = expander.build();
        playlist.items.get(0).title = "Saved";
        new Playlist.Archive(playlist).save(app, FILE);
        // The freshness check reads the modification time, so the test fails if it could not be
        // set.
        assertTrue(file().setLastModified(System.currentTimeMillis() - ageMillis));
    }

    private void startManager(Intent intent) {
        app.startService(intent);
        Host.run();
    }

    @Test
    public void firstStartExpandsSavesAndShowsTheList() throws Exception {
        Audio582741 activity = Host.launch();
        awaitEvent("PLAYLIST_SAVED");

        // No file yet: NOT_FOUND, then expansion, then saving, in that order.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(arrayTitles(), rows(activity));
        assertEquals(PlaylistStatus.SAVED, Audio582741_PlaylistManager.readStatus(app));
        Playlist.Archive archive = new Playlist.Archive();
        archive.load(app, FILE);
        // Rebuilding from the archive checks that what was written reads back the same as what the
        // screen holds.
        Playlist saved = new Playlist(archive, app);
        assertEquals("Audio582741/playlist_0", saved.playlistId);
        // Row 4 is the live stream in the arrays, and its type survives the round trip.
        assertEquals(AudioItem.Type.LIVE_STREAM, saved.getItem(4).type);
        assertEquals(Audio582741_PlaylistManager.getCurrentPlaylist().items, saved.items);
    }

    @Test
    public void nextStartLoadsTheSavedFile() throws Exception {
        saveFile(60000L);
        Audio582741 activity = Host.launch();
        awaitEvent("PLAYLIST_SAVED");

        // A fresh file is loaded and saved again without being expanded.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), events);
        assertEquals("Saved", rows(activity).get(0));
        // Only the first title was changed, so rows 1 to 4 still match the arrays.
        assertEquals(arrayTitles().subList(1, 5), rows(activity).subList(1, 5));
    }

    @Test
    public void staleFileIsExpandedAgain() throws Exception {
        saveFile(2 * DAY);
        Audio582741 activity = Host.launch();
        awaitEvent("PLAYLIST_SAVED");

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(arrayTitles(), rows(activity));
        // Expanding again rewrites the file, so its age is reset.
        assertTrue(System.currentTimeMillis() - file().lastModified() < DAY);
    }

    @Test
    public void refreshExpandsAgainAndStopsItsSpinner() throws Exception {
        saveFile(60000L);
        Audio582741 activity = Host.launch();
        awaitEvent("PLAYLIST_SAVED");
        assertEquals("Saved", rows(activity).get(0));
        MenuItem refresh = optionsMenu(activity).findItem(R.id.refresh);
        events.clear();

        activity.onOptionsItemSelected(refresh);
        // While the job runs, the refresh item's action view is expanded; it collapses after
        // PLAYLIST_SAVED.
        assertTrue(refresh.isActionViewExpanded());
        awaitEvent("PLAYLIST_SAVED");

        // Refresh expands even though a fresh file exists, with no load step.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(arrayTitles(), rows(activity));
    }

    @Test
    public void offlineTheListComesFromTheArrays() {
        // Offline, the screen fills its list at once without starting the manager: no broadcast,
        // status UNKNOWN, no file and no refresh item.
        network(false);
        Audio582741 activity = Host.launch();

        assertEquals(arrayTitles(), rows(activity));
        assertTrue(events.isEmpty());
        assertEquals(PlaylistStatus.UNKNOWN, Audio582741_PlaylistManager.readStatus(app));
        assertFalse(file().exists());
        assertNull(optionsMenu(activity).findItem(R.id.refresh));
    }

    /** The load blocks on a pipe until the cancel has arrived, so the cancel comes mid-load. */
    @Test
    public void cancelDuringALoadReportsCancelledLoading() throws Exception {
        // Saves a real file only to get its JSON bytes, then swaps the file for a named pipe made
        // by the host's mkfifo.
        saveFile(0L);
        byte[] json = java.nio.file.Files.readAllBytes(file().toPath());
        assertTrue(file().delete());
        assertEquals(0, new ProcessBuilder("mkfifo", file().getPath()).start().waitFor());

        // Opening the pipe for reading blocks until a writer opens it, so the load stays in
        // progress.
        startManager(Audio582741_PlaylistManager.createLoadIntent(app, FILE));
        // The cancel must not be sent until the load has started.
        assertTrue(Host.runUntil(() -> Audio582741_PlaylistManager.isLoadingOrExpanding(app)));
        startManager(new Intent(PREFIX + "action.CANCEL", null, app, Audio582741_PlaylistManager.class));
        // The writer starts only after the cancel, so the data arrives when the load is already
        // cancelled.
        Thread writer = new Thread(() -> {
            try (FileOutputStream out = new FileOutputStream(file())) {
                out.write(json);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        });
        // A daemon thread does not keep the JVM alive if nothing ever reads the pipe.
        writer.setDaemon(true);
        writer.start();
        awaitEvent("ERROR:CANCELLED_LOADING");

        // The data still arrives, but only the cancel error is broadcast.
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), events);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio582741_PlaylistManager.readStatus(app));
        assertNull(Audio582741_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void emptyOrMalformedFileReportsErrorLoading() throws Exception {
        // An empty file name fails as a plain ERROR broadcast.
        startManager(Audio582741_PlaylistManager.createLoadIntent(app, ""));
        awaitEvent("ERROR:ERROR_LOADING");

        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            // JSON cut off after the opening bracket of the items list.
            out.write("{\"items\": [".getBytes(StandardCharsets.UTF_8));
        }
        startManager(Audio582741_PlaylistManager.createLoadIntent(app, FILE));
        // A file that is there but cannot be read gives PLAYLIST_NOT_LOADED instead of ERROR.
        awaitEvent("PLAYLIST_NOT_LOADED:ERROR_LOADING");
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio582741_PlaylistManager.readStatus(app));
    }

    private static Playlist threeTracks(Playlist.RepeatMode repeat) {
        // No Context, and null titles, descriptions and types: only the file names make the three
        // tracks.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(null);
        expander.name = "three";
        expander.addTracks(new String[] {"a.wav", "b.wav", "c.wav"}, null, null, null);
        expander.repeatMode = repeat;
        return expander.build();
    }

    @Test
    public void nextAndPreviousStopAtTheEndsUnlessRepeatingAll() {
        Playlist p = threeTracks(Playlist.RepeatMode.OFF);
        assertEquals(2, p.previous()); // no current track: the last
        p.setCurrentIndex(0);
        // At index 0 with repeat off, previous returns -1 and leaves the cursor where it was.
        assertEquals(-1, p.previous());
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, previous from index 0 wraps to the last index, 2.
        assertEquals(2, p.previous());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK, a manual next also returns -1 here.
        assertEquals(-1, p.next(Playlist.TrackAdvance.MANUAL));
    }

    @Test
    public void aShuffleOrderThatNoLongerFitsIsMadeAnew() {
        Playlist p = threeTracks(Playlist.RepeatMode.OFF);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // A one-entry order for a three-track list no longer fits.
        p.shuffleOrder = new ArrayList<>(Arrays.asList(0));
        // next rebuilds the order as a permutation of 0, 1 and 2 and returns its first entry.
        int first = p.next(Playlist.TrackAdvance.MANUAL);
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(p.shuffleOrder));
        assertEquals(p.shuffleOrder.get(0).intValue(), first);
    }
}
