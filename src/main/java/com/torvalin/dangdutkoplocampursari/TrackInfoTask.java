package com.torvalin.dangdutkoplocampursari;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track info lookup on a worker thread. Subclasses fill description and return the metadata;
 * the callback hears the outcome on the main thread, cancelled or not (the caller knows its item).
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata> {
    private final TrackInfoCallback callback;
    /**
     * Volatile: readTags writes it on the worker thread, and the callbacks read it on the main
     * thread.
     */
    volatile CharSequence description = "";

    TrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // A null result becomes TrackMetadata.empty(), so the callback never gets null metadata.
        callback.onTrackInfoCompleted(false, null, metadata != null ? metadata : TrackMetadata.empty(),
                description);
    }

    @Override
    protected void onCancelled(TrackMetadata metadata) {
        // Once the task is cancelled, this runs instead of onPostExecute. It receives whatever
        // doInBackground returned, which may be null.
        callback.onTrackInfoCompleted(true, null, metadata != null ? metadata : TrackMetadata.empty(),
                description);
    }

    /** Tag keys and their labels, in the order the description lists them. */
    private static final int[] TAG_KEYS = {MediaMetadataRetriever.METADATA_KEY_ALBUM,
            MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_YEAR,
            MediaMetadataRetriever.METADATA_KEY_GENRE};
    /**
     * Must stay parallel to TAG_KEYS, index for index.
     */
    private static final String[] TAG_LABELS = {"Album", "Artist", "Year", "Genre"};

    /**
     * Reads the tags of the retriever's data source into description ("Album: x", one line per tag
     * found; "" when none).
     */
    void readTags(MediaMetadataRetriever retriever) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < TAG_KEYS.length; i++) {
            String value = retriever.extractMetadata(TAG_KEYS[i]);
            // Blank values are skipped and kept ones are trimmed. Album "X" and genre "Pop" give
            // "Album: X\nGenre: Pop".
            if (value != null && value.trim().length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(TAG_LABELS[i]).append(": ")
                        .append(value.trim());
            }
        }
        description = text.toString();
    }

    static void release(MediaMetadataRetriever retriever) {
        // Any exception from release() is dropped, so the caller never sees it.
        try {
            retriever.release();
        } catch (Exception e) {
            // nothing left to free
        }
    }
}
