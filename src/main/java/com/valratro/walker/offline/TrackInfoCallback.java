package com.valratro.walker.offline;

/**
 * Receives a track's info on the main thread; null when the file has none.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
