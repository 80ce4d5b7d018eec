package com.valratro.walker.offline;

/**
 * The playback states that PlaybackHelper reports to its listener.
 */
public enum UpdateType {
    /**
     * ERROR covers both a prepare failure and a MediaPlayer error during playback. PAUSED is sent
     * only on a loss of focus.
     */
    PLAYING,
    PAUSED,
    COMPLETED,
    ERROR
}
