/*
 * Reads the tags of a bundled track from an open asset file descriptor by handing a
 * MediaMetadataRetriever to the base task's readTags, then always releases the retriever and
 * closes the descriptor.
 */
package com.torvalin.dangdutkoplocampursari;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads a bundled track's tags through its AssetFileDescriptor, which it closes. */
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetTrackInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor passed to the task is read.
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A bundled file may sit inside a larger file, so the start offset and length bound
            // what the retriever reads.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            readTags(retriever);
        } catch (RuntimeException e) {
            // unreadable: no description
        } finally {
            release(retriever);
            // A failed close is ignored so that the task still returns.
            try {
                afd.close();
            } catch (Exception e) {
                // already closed
            }
        }
        return TrackMetadata.empty();
    }
}
