package com.torvalin.dangdutkoplocampursari;

/**
 * A live stream's status as its SHOUTCAST server reports it on /7.html. The shared empty()
 * instance stands for "nothing known"; the screen compares with it by identity.
 */
class TrackMetadata {
    /**
     * One shared instance that callers test for with ==. A separately built all-zero TrackMetadata
     * does not count as empty.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    final int status;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String streamTitle;

    TrackMetadata(int status, int currentListeners, int uniqueListeners, int peakListeners,
                  int maxListeners, int bitrate, String streamTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", so getStreamTitle never returns null.
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }

    static TrackMetadata empty() {
        return EMPTY;
    }

    /** The song on air, "" when unknown. */
    String getStreamTitle() {
        return streamTitle;
    }
}
