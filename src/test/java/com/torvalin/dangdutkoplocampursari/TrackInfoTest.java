/*
 * Checks the Track info action of the row context menu, where a progress dialog shows while a
 * lookup runs and a second dialog then shows the result. It covers the live stream with the local
 * server answering, absent or silent, and a bundled track whose tags are set through Robolectric.
 * launch waits for the five adapter items, chooseTrackInfo sends the choice and returns the
 * progress dialog, and infoDialog waits for the dialog after it. stopServer resets the data source
 * and stops any server a test started on the fixed port 18080.
 */
package com.torvalin.dangdutkoplocampursari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;

import standin.StandInServer;

/** The track info dialog for a live stream and a bundled track, and its cancel. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Group id that onContextItemSelected takes as Track info; the item id built in
     * chooseTrackInfo carries the row position.
     */
    private static final int TRACK_INFO = 6;
    /**
     * Row positions of the first track, read through asset descriptors, and of the live stream.
     */
    private static final int BUNDLED = 0;
    private static final int LIVE = 4;
    /**
     * Dialog id under which the activity keeps its progress dialog while the lookup runs.
     */
    private static final int PROGRESS = 3;
    private Audio582741 activity;
    /**
     * Set only by the test that needs the server answering; the others leave it null.
     */
    private StandInServer server;

    @Before
    public void launch() {
        activity = Host.launch();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Waits on the adapter's item count rather than on row views.
        assertTrue(Host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5));
    }

    @After
    public void stopServer() {
        // Clears the descriptor transform set in bundledTrackShowsItsInfo, so later tests see no
        // fake asset source.
        DataSource.reset();
        if (server != null) {
            server.stop();
        }
    }

    /** Chooses Track info in the row's context menu and returns the progress dialog. */
    private Dialog chooseTrackInfo(int index) {
        // The item id is the row position and the group id picks the action, so no real context
        // menu has to be built.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(TRACK_INFO);
        assertTrue(activity.onContextItemSelected(item));
        Dialog progress = ShadowDialog.getLatestDialog();
        // A ProgressDialog must be showing right after the choice, before any result is in.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    /** Waits for the track info dialog that follows the progress dialog. */
    private Dialog infoDialog(Dialog progress) {
        // Waits for a showing dialog other than the progress one.
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != progress
                && ShadowDialog.getLatestDialog().isShowing()));
        // The progress dialog is removed (the host's removeDialog only forgets it, without the
        // dismiss the framework adds).
        assertNull(shadowOf(activity).getDialogById(PROGRESS));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Hidden fields give null, so assertNull checks that the dialog leaves a field out.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void liveStreamShowsTheServersFigures() throws Exception {
        server = StandInServer.start(18080, new File("stubs/standin/media"));
        // Reading one byte means the stream response has begun, so the server already counts this
        // connection; keeping it open holds the status page at one current and one unique
        // listener.
        try (InputStream listener = new URL("http://localhost:18080/stream").openStream()) {
            assertTrue(listener.read() >= 0);
            // The lookup runs while the listener connection is still open inside the try.
            Dialog dialog = infoDialog(chooseTrackInfo(LIVE));
            // Lines are joined with the platform line separator, so the expected text is built the
            // same way.
            String sep = System.getProperty("line.separator");
            // The title is followed by a blank line and the stream title from the status page,
            // stream.wav.
            assertEquals("Live radio" + sep + sep + "stream.wav", text(dialog, R.id.title_text));
            // Each figure comes from a field of the status line: 1 current, 1 unique, peak 1, max
            // 32 and 128 kbps when no standin settings are given.
            assertEquals("Stream is online" + sep + "Listeners: 1 (1 unique)" + sep
                    + "Peak listeners: 1" + sep + "Max listeners: 32" + sep + "Bitrate: 128 kbps",
                    text(dialog, R.id.shoutcast_text));
            assertEquals("The server's live stream.", text(dialog, R.id.description_text));
            // Fields the live stream has no value for stay hidden.
            assertNull(text(dialog, R.id.artist_text));
        }
    }

    @Test
    public void liveStreamWithTheServerDownShowsTheTitleAloneAndIsNotFetchedAgain() {
        // No server is started in this test, so the lookup gets no status page and the dialog
        // falls back to the title and description alone.
        Dialog dialog = infoDialog(chooseTrackInfo(LIVE));
        assertEquals("Live radio", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("The server's live stream.", text(dialog, R.id.description_text));
        dialog.dismiss();

        Dialog progress = chooseTrackInfo(LIVE);
        // Right after the second choice no task exists, so the address is not requested again, yet
        // the info dialog still follows.
        assertNull(activity.trackInfoTask); // no lookup, so no request
        dialog = infoDialog(progress);
        assertEquals("Live radio", text(dialog, R.id.title_text));
    }

    @Test
    public void bundledTrackShowsItsInfo() {
        // The device's media part: every asset descriptor reads as one source with these tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Only the artist tag is given, so the description reads Artist: Tone Maker and the year
        // field stays hidden.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        Dialog dialog = infoDialog(chooseTrackInfo(BUNDLED));
        assertEquals("Tone A", text(dialog, R.id.title_text));
        assertEquals("Artist: Tone Maker", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertNull(text(dialog, R.id.year_text));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() throws Exception {
        // A server that takes the connection and never answers keeps the lookup running.
        try (ServerSocket silent = new ServerSocket(18080, 5, InetAddress.getLoopbackAddress())) {
            Dialog progress = chooseTrackInfo(LIVE);
            // Read before the cancel, since the activity clears this field.
            TrackInfoTask task = activity.trackInfoTask;
            // Cancelling the progress dialog must cancel the task, clear the field and close the
            // dialog once Host.run returns.
            progress.cancel();
            Host.run();
            assertTrue(task.isCancelled());
            assertNull(activity.trackInfoTask);
            assertFalse(progress.isShowing());
            // The cancelled lookup still ends in the dialog, with what it had: the title alone.
            Dialog dialog = infoDialog(progress);
            // Title shown and figures hidden, as when no server is started.
            assertEquals("Live radio", text(dialog, R.id.title_text));
            assertNull(text(dialog, R.id.shoutcast_text));
        }
    }
}
