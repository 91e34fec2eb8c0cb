/*
 * Robolectric tests for setting a track as ringtone, notification sound or alarm sound from a
 * row's context menu. Each test registers a fake media store provider, launches the screen and
 * waits until the list has five rows, then grants rights and chooses a menu item whose group is
 * the sound type and whose id is the row. With both rights, the work finishes in a started service
 * that Host.runUntil drives, and the test checks the copied file, the inserted media row and the
 * system default URI. The other tests confirm dialogs, answer the permission or settings requests
 * and check that no service was started and the default stays unset.
 */
package com.torvalin.dangdutkoplocampursari;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Ringtone, Notification sound and Alarm sound from a row's context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Context menu group ids, one per sound type; RINGTONE and ALARM also come back as the request
     * codes.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;
    /**
     * Row 4 is the live stream.
     */
    private static final int LIVE = 4;
    private Audio582741 activity;
    /**
     * A fresh provider for each test, so inserted rows never carry over.
     */
    private final MediaStoreProvider media = new MediaStoreProvider();

    /** The device's media store: keeps the inserted rows and tells their audio type. */
    static class MediaStoreProvider extends ContentProvider {
        /**
         * Kept in insertion order; the URI id of row n is n + 1.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the new size, so ids start at 1 and rows.get(id - 1) finds the row again.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // The type is the inserted MIME type, looked up by the same 1-based id.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public int update(Uri u, ContentValues v, String s, String[] a) {
            return 0;
        }

        @Override
        public int delete(Uri u, String s, String[] a) {
            return 0;
        }
    }

    @Before
    public void launch() {
        // The copy goes to public external directories, which need mounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Inserts made through the MediaStore authority land in this provider.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        activity = Host.launch();
        // The settings right follows the WRITE_SETTINGS grant, as on a device (the host allows it).
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_DEFAULT);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The list can arrive from a background job, so the test waits until all five rows are in.
        assertTrue(Host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5));
    }

    private void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    private void choose(int group, int index) {
        // The item id is the row index and the group is the sound type.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        // The handler must report the item as handled.
        assertTrue(activity.onContextItemSelected(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Uri defaultSound(int type) {
        // Reads the system setting, which is null until the service sets it.
        return RingtoneManager.getActualDefaultRingtoneUri(activity, type);
    }

    @Test
    public void withBothRightsEachSoundTypeBecomesTheCopiedFile() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        int[] groups = {RINGTONE, NOTIFICATION, ALARM};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        // Row i is used with sound type i, so each pass copies a different track, from track1.wav
        // to track3.wav.
        for (int i = 0; i < 3; i++) {
            int type = types[i];
            choose(groups[i], i);
            // The setting is written by the started service, so this waits for Host.runUntil to
            // deliver it.
            assertTrue(Host.runUntil(() -> defaultSound(type) != null));
            // The default's id leads back to the inserted row.
            ContentValues row = media.rows.get((int) ContentUris.parseId(defaultSound(type)) - 1);
            File copied = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "track" + (i + 1) + ".wav");
            assertEquals(copied.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertTrue(row.getAsBoolean(flags[i]));
            try (InputStream asset = activity.getAssets().open("track" + (i + 1) + ".wav")) {
                // The copied file has exactly the bytes of the bundled asset.
                assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copied.toPath()));
            }
        }
        // One insert per choice, with none left over.
        assertEquals(3, media.rows.size());
    }

    private void confirm() {
        // Presses the positive button of the latest dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** No SetRingtoneService was started, and the default stays unset. */
    private void assertNothingSet(int type) {
        shadowOf(Looper.getMainLooper()).idle();
        // No started intent is waiting, so no service was asked to set anything.
        assertNull(shadowOf(activity.getApplication()).peekNextStartedService());
        assertNull(defaultSound(type));
    }

    @Test
    public void storagePermissionDeniedSetsNothing() {
        grant(Manifest.permission.WRITE_SETTINGS);
        // With a rationale due, an explanation dialog comes before the permission request.
        shadowOf(activity.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        choose(RINGTONE, 0);
        confirm(); // the explanation, then the request
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request code is the sound type's group id.
        assertEquals(RINGTONE, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNothingSet(RingtoneManager.TYPE_RINGTONE);
    }

    @Test
    public void withoutTheSettingsRightItsPageIsAskedForAndARefusalDropsTheRequest() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The storage right is granted but the settings right is not, so the confirmed dialog
        // opens the system page for changing settings.
        choose(ALARM, 1);
        confirm();
        ShadowActivity.IntentForResult page = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.intent.getAction());
        // The page is opened for this package only.
        assertEquals(Uri.parse("package:" + activity.getPackageName()), page.intent.getData());
        activity.onActivityResult(page.requestCode, Activity.RESULT_CANCELED, null);
        // Dropped: a later return with the right granted does not bring it back.
        grant(Manifest.permission.WRITE_SETTINGS);
        activity.onActivityResult(page.requestCode, Activity.RESULT_CANCELED, null);
        assertNothingSet(RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void aLiveStreamOnlyShowsItsToast() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        // Chosen with both rights, so only the live stream row itself stops the setting.
        choose(RINGTONE, LIVE);
        assertEquals("A live stream cannot be the ringtone", ShadowToast.getTextOfLatestToast());
        assertNothingSet(RingtoneManager.TYPE_RINGTONE);
    }
}
