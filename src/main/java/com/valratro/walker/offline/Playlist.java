package com.valratro.walker.offline;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// SKELETON: to be written (issue 4)
public class Playlist {
    public String id;
    public String name;
    public String description;
    public String author;
    public String artwork;
    public String category;
    public int version;
    public long timestamp;
    public List<AudioItem> tracks = new ArrayList<>();

    public static class PlaylistStore {
        public enum SaveMode { CANCELLED }

        public volatile SaveMode saveMode;
        public SaveMode mode;
        public long timestamp;

        public PlaylistStore() {}
        public PlaylistStore(Playlist playlist) {}

        public void open(Context context, String filename) throws IOException {}
        public void load(Context context, String filename) throws IOException {}
        public Playlist readPlaylist(Context context) throws IOException { return null; }
        public Playlist toPlaylist(Context context) throws IOException { return null; }
        public void write(Context context, String filename) throws IOException {}
        public void save(Context context, String filename) throws IOException {}
        public boolean isOpening() { return false; }
        public boolean isLoading() { return false; }
        public boolean isReading() { return false; }
        public boolean isSaving() { return false; }
        public boolean isCancelled() { return false; }
        public boolean hasFailed() { return false; }
    }

    public static class PlaylistExpander {
        public String description;
        public String author;
        public String artwork;
        public String category;
        public int version;
        public long timestamp;

        public PlaylistExpander(String id, String name) {}

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) { return this; }
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) { return this; }
        public Playlist build() { return null; }
        public void cancel() {}
        public boolean isCancelled() { return false; }
        public boolean isPreparing() { return false; }
        public boolean isRunning() { return false; }
        public boolean isBuilding() { return false; }
        public boolean isPending() { return false; }
    }
}
