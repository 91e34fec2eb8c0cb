package com.torvalin.dangdutkoplocampursari;

/** Receives the result of a TrackInfoTask on the main thread. */
interface TrackInfoCallback {
    /**
     * @param cancelled   the task was cancelled before it finished
     * @param audioItem   always null: the caller keeps the item it asked about
     * @param metadata    a live stream's status, or TrackMetadata.empty()
     * @param description the file's tags as text, "" when none were found
     */
    void onTrackInfoCompleted(boolean cancelled, AudioItem audioItem, TrackMetadata metadata,
                              CharSequence description);
}
