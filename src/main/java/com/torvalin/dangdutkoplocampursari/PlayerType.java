package com.torvalin.dangdutkoplocampursari;

/**
 * How tracks are played: streamed by AudioService from the assets or their URL.
 */
enum PlayerType {
    /**
     * This is the only value, so every track is streamed.
     */
    STREAM
}
