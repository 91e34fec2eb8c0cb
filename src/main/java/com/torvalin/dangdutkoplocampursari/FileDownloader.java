/*
 * Downloads one URL at a time on the IntentService worker thread into a ".part" file beside the
 * target, renames it to the target only once the body is fully read, and broadcasts each stage
 * locally with the request's extras. A cancel is recorded in the shared cancelled set as soon as
 * it arrives in onStartCommand, so the download loop on the worker thread can see it between
 * chunks. The cancel intent is then queued like any request and clears its key when handled.
 */
package com.torvalin.dangdutkoplocampursari;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads AudioCacheService's ARG_FROM_URI to ARG_TO_PATH over HTTP, one request at a time, and
 * broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR with the request's extras. The
 * CANCEL action with ARG_FROM_URI stops that download, running or queued.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.torvalin.dangdutkoplocampursari.FileDownloader.action.CANCEL";
    static final String BROADCAST = "com.torvalin.dangdutkoplocampursari.FileDownloader.broadcast.";

    /** Keys whose download is to stop. */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Noted here, before the queue, so that a running download sees it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(String.valueOf(intent.getStringExtra(AudioCacheService.ARG_FROM_URI)));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(AudioCacheService.ARG_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // By the time this cancel is handled, every download queued before it has run, so
            // removing the key keeps an unmatched cancel from stopping a later request for the
            // same URI.
            cancelled.remove(String.valueOf(fromUri));
            return;
        }
        File file = new File(intent.getStringExtra(AudioCacheService.ARG_TO_PATH));
        // Without overwrite, an existing target counts as already downloaded and nothing is
        // fetched.
        if (!intent.getBooleanExtra(AudioCacheService.ARG_OVERWRITE, false) && file.exists()) {
            broadcast(intent, "DOWNLOADED");
            return;
        }
        // Writing to a separate file keeps a partial body off the target path, which the check
        // above would take as complete.
        File part = new File(file.getPath() + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = intent.getStringExtra(AudioCacheService.ARG_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " " + fromUri);
                }
                // Keeps only the lowercased media type: "Audio/MPEG; charset=x" becomes
                // "audio/mpeg", which is then matched against the refused list.
                String type = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase(Locale.ROOT);
                ArrayList<String> refused = intent.getStringArrayListExtra(AudioCacheService.ARG_UNACCEPTABLE_MIME_TYPES);
                if (refused != null && refused.contains(type)) {
                    throw new IOException("Unacceptable content type " + type + " " + fromUri);
                }
                broadcast(intent, "DOWNLOADING");
                // getContentLength gives -1 when the server sends no length, so receivers may get
                // a total of -1.
                long total = connection.getContentLength();
                long bytes = 0;
                long lastReport = 0;
                byte[] buffer = new byte[16384];
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        // Checked after each read and before writing, so a cancel takes effect
                        // within one 16 KB chunk.
                        if (cancelled.remove(fromUri)) {
                            part.delete();
                            broadcast(intent, "CANCELLED");
                            return;
                        }
                        out.write(buffer, 0, n);
                        bytes += n;
                        // lastReport starts at 0, so the first chunk always reports; after that,
                        // at most one PROGRESS every 250 ms.
                        if (System.currentTimeMillis() - lastReport >= 250) {
                            lastReport = System.currentTimeMillis();
                            broadcast(new Intent(intent).putExtra(AudioCacheService.ARG_PROGRESS_BYTES, bytes)
                                    .putExtra(AudioCacheService.ARG_TOTAL_BYTES, total), "PROGRESS");
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
            if (!part.renameTo(file)) {
                throw new IOException("Cannot write " + file);
            }
            broadcast(intent, "DOWNLOADED");
        } catch (IOException | RuntimeException e) {
            // Any I/O or runtime failure, including a non-200 status or refused type, deletes the
            // partial file and reports ERROR with the message.
            part.delete();
            broadcast(new Intent(intent).putExtra(AudioCacheService.ARG_ERROR_MESSAGE, String.valueOf(e.getMessage())), "ERROR");
        }
    }

    /** Sends the result with every extra of the request (keys, autoplay, cache file name). */
    private void broadcast(Intent request, String result) {
        // The action is BROADCAST plus the result word; the copied request extras tell receivers
        // which request this answers.
        Intent intent = new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
