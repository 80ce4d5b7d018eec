package com.valratro.walker.offline;

/**
 * Told by the playlist managers of each playlist that they load or expand; the player reads the
 * last one back with getPlaylist.
 */
final class AudioService {
    /** Written on a manager's worker thread, read on the main thread. */
    private static volatile Playlist playlist;

    /**
     * A loaded and an expanded playlist are stored alike; only the latest one is kept.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    /**
     * Null until a manager reports a playlist.
     */
    static Playlist getPlaylist() {
        return playlist;
    }
}
