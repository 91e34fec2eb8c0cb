/*
 * Drives the audio screen through Host and checks what it shows: the track rows and controls on
 * opening, the row context menu and the options menu with the text each Share sends, scrolling
 * back to the playing row, and the fields kept across a recreate. Each test starts from open(),
 * which waits for the five rows, and reads them through rows(), titles() and sharedText(), so a
 * change to the list's view layout or to how Share starts its intent affects them all at once.
 */
package com.torvalin.dangdutkoplocampursari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Opening the audio screen, its menus, both Shares and a rotation. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /**
     * Fails unless Host.runUntil reports the row container holding five children; the tests rely
     * on this fixed number of tracks.
     */
    private static Audio582741 open() {
        Audio582741 activity = Host.launch();
        assertTrue(Host.runUntil(() -> rows(activity).getChildCount() == 5));
        return activity;
    }

    /**
     * The list's first child is taken as the container of row views, one per track in order, so
     * getChildAt(i) is the row of track i.
     */
    private static ViewGroup rows(Audio582741 activity) {
        return (ViewGroup) activity.recyclerView.getChildAt(0);
    }

    /**
     * Titles are collected in menu order, so the asserted lists check both the entries and their
     * order.
     */
    private static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    private static String sharedText(Audio582741 activity) {
        // Consumes the next started intent, so each Share has to be read before the next one is
        // triggered.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithTheTracksAndTheControls() {
        Audio582741 activity = open();
        assertEquals("Dangdut Koplo Campursari", activity.getTitle().toString());
        // Each row's text must equal the matching entry of the track titles array, position for
        // position.
        String[] tracks = activity.getResources().getStringArray(R.array.Audio582741_track_titles);
        for (int i = 0; i < tracks.length; i++) {
            assertEquals(tracks[i], ((TextView) rows(activity).getChildAt(i)).getText().toString());
        }
        for (int id : new int[] {R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle,
                R.id.indicator_repeat, R.id.seekbar, R.id.time_current, R.id.time_total}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // With nothing chosen yet, pause is hidden while play shows, the title reads No track and
        // the total time 0:00.
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
    }

    @Test
    public void contextMenuOfARowAndItsShare() {
        Audio582741 activity = open();
        // A fresh builder for each row, since createContextMenu adds its items to the menu it is
        // given.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        rows(activity).getChildAt(3).createContextMenu(menu);
        assertEquals(List.of("Track info", "Ringtone", "Notification sound", "Alarm sound", "Share"),
                titles(menu));
        // Item 4 is Share; for row 3 the text ends with the track's address on the local server,
        // while for row 0, Tone A, it is the title alone.
        activity.onContextItemSelected(menu.getItem(4));
        assertEquals("Listening to Remote tone http://localhost:18080/files/remote.wav",
                sharedText(activity));

        menu = new ContextMenuBuilder(activity);
        rows(activity).getChildAt(0).createContextMenu(menu);
        activity.onContextItemSelected(menu.getItem(4));
        assertEquals("Listening to Tone A", sharedText(activity));
    }

    @Test
    public void optionsMenuShareAndGoToCurrentTrack() {
        Audio582741 activity = open();
        Menu menu = new MenuBuilder(activity);
        // Both calls are made, in the order the framework uses, before the titles and check states
        // are read.
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertEquals(List.of("Share", "Refresh", "Stop", "Go to current track", "Shuffle", "Repeat"),
                titles(menu));
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertFalse(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());

        MenuItem share = menu.findItem(R.id.share);
        MenuItem gotoCurrent = menu.findItem(R.id.goto_current_track);
        // With no track chosen, Share sends the screen title and Go to current track only shows
        // the No current track toast.
        activity.onOptionsItemSelected(share);
        assertEquals("Listening to Dangdut Koplo Campursari", sharedText(activity));
        activity.onOptionsItemSelected(gotoCurrent);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        // After Next and Host.run, Share names Tone A, the first track, so Next with nothing
        // playing selects position 0.
        activity.findViewById(R.id.next).performClick();
        Host.run();
        activity.onOptionsItemSelected(share);
        assertEquals("Listening to Tone A", sharedText(activity));

        // The playing track's row, scrolled out of view, is brought back.
        activity.recyclerView.fullScroll(View.FOCUS_DOWN);
        Host.run();
        // Row 0 must be out of full view first, or the check after Go to current track would prove
        // nothing.
        assertTrue(activity.layoutManager.findFirstCompletelyVisibleItemPosition() > 0);
        activity.onOptionsItemSelected(gotoCurrent);
        Host.run();
        // Go to current track must bring the playing row, position 0, back as the first completely
        // visible one.
        assertEquals(0, activity.layoutManager.findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void rotationKeepsTrackInfoAndStatus() {
        Audio582741 activity = open();
        // The three fields are set by hand; after the recreate the new instance must carry the
        // same values.
        activity.trackInfoTitle = "Tone A";
        activity.trackInfoDescription = "A tone";
        activity.lastBadHtml = "http://localhost:18080/stream";
        Host.controller().recreate();
        Host.run();
        Audio582741 rotated = Host.controller().get();
        assertNotNull(rotated);
        assertTrue(rotated != activity);
        assertEquals("Tone A", rotated.trackInfoTitle);
        assertEquals("A tone", rotated.trackInfoDescription);
        assertEquals("http://localhost:18080/stream", rotated.lastBadHtml);
        // The title still reads No track since nothing was playing, and the new instance builds
        // its five rows again.
        assertEquals("No track", ((TextView) rotated.findViewById(R.id.track_title)).getText().toString());
        assertTrue(Host.runUntil(() -> rows(rotated).getChildCount() == 5));
    }
}
