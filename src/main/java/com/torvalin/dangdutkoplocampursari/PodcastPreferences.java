package com.torvalin.dangdutkoplocampursari;

import android.content.Context;

/**
 * The player settings of the audio screen. Streaming is the only player this app has.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The context is not read; every caller gets STREAM.
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
