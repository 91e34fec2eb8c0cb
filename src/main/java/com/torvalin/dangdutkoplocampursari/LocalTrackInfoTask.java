package com.torvalin.dangdutkoplocampursari;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/** Reads the tags of a track given by a file path, a file: URI or an http(s) URL. */
class LocalTrackInfoTask extends TrackInfoTask<String> {

    LocalTrackInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        // Only the first argument is read.
        String url = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The prefix check ignores case, so "HTTP" and "https" URLs are both passed as URLs,
            // with no extra headers.
            if (url.regionMatches(true, 0, "http", 0, 4)) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                // A file: URI is reduced to its path, because this overload takes a path.
                retriever.setDataSource(url.startsWith("file:") ? Uri.parse(url).getPath() : url);
            }
            readTags(retriever);
        } catch (RuntimeException e) {
            // unreadable: no description
        } finally {
            // Released on every path, failure included.
            release(retriever);
        }
        return TrackMetadata.empty();
    }
}
