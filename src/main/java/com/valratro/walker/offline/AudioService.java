package com.valratro.walker.offline;

// SKELETON: to be written (issue 4)
final class AudioService {
    static void onPlaylistLoaded(Playlist playlist) {}
    static void onPlaylistExpanded(Playlist playlist) {}
}
