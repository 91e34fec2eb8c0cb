/*
 * IntentService hands each intent to onHandleIntent on its own worker thread, one at a time, so
 * the download, the copy and the media store insert stay off the main thread. The extras pick the
 * track, its asset folder and the sound type; open picks the source stream, copy writes it into
 * the type's public folder, then the media store row and the default follow. The reply starts as
 * RINGTONE_SET and any exception, a null item included, swaps it for ERROR, so each intent ends in
 * one local broadcast.
 */
package com.torvalin.dangdutkoplocampursari;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (bundled asset, local
 * file or download) into the shared folder for that type, registers it with the media store, sets
 * it as the default and broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Senders and receivers must build the extra and action names from these constants, since the
     * strings are matched exactly.
     */
    static final String PREFIX = "com.example.dangdutkoplocampursari.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent result = new Intent(BROADCAST_RINGTONE_SET);
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // An intent without the type extra is treated as a ringtone.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            // Alarm maps to the Alarms folder and notification to Notifications; any other value
            // lands in Ringtones.
            String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(dirName);
            // The name is the base name of the item's url, so a track already copied under that
            // name is overwritten.
            File file = new File(dir, AudioItem.getBaseName(item.url));
            // isDirectory is checked first because mkdirs returns false for a folder that already
            // exists.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            // copy closes the stream that open returns, on success and on failure alike.
            copy(open(item, folder), file);

            String mime = URLConnection.guessContentTypeFromName(file.getName());
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/*");
            // Only the flag matching the chosen type is true, and IS_MUSIC is always false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(
                    MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            // A null row uri leaves nothing to set as the default, so it becomes the ERROR reply.
            if (uri == null) {
                throw new IOException("The media store refused " + file);
            }
            // Any exception here, such as a SecurityException when the app may not write system
            // settings, also ends in ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (Exception e) {
            Log.w("SetRingtoneService", "Cannot set the sound", e);
            result = new Intent(BROADCAST_ERROR);
        }
        // A receiver's filter must list CATEGORY_DEFAULT to match, because every category on the
        // intent has to be in the filter.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** The track's bytes: the asset (under the playlist folder when set), the download or the file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // For folder "songs" and url "a.mp3" the asset path is "songs/a.mp3"; a null or empty
        // folder reads "a.mp3" from the asset root.
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        } else if (item.isRemote()) {
            return new URL(item.url).openStream();
        }
        return new FileInputStream(item.url.startsWith("file:") ? Uri.parse(item.url).getPath() : item.url);
    }

    private static void copy(InputStream in, File to) throws IOException {
        try (InputStream input = in; OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = input.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
    }
}
