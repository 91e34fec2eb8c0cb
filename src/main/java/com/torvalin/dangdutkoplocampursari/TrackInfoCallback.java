package com.torvalin.dangdutkoplocampursari;

/** Receives the result of a TrackInfoTask on the main thread. */
interface TrackInfoCallback {
    /**
     * @param cancelled   the task was cancelled before it finished
     * @param audioItem   the item as the task read it (never null)
     * @param metadata    a live stream's status, or TrackMetadata.empty()
     * @param description the file's tags as text, "" when none were found
     */
    void onTrackInfoCompleted(boolean cancelled, AudioItem audioItem, TrackMetadata metadata,
                              CharSequence description);
}
