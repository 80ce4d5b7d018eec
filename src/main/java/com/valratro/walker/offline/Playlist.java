/*
 * Holds a playlist's details and tracks, with two helpers that move it in and out of that form.
 * PlaylistStore writes the playlist it was constructed with to an app-private file and reads it
 * back in two calls, open and then readPlaylist, and each call reopens the file by the name that
 * open stored. The file holds, in order, the time of writing, six strings, the version, the
 * playlist's own timestamp, a track count and four strings per track. A volatile saveMode set to
 * CANCELLED makes the next write or read step throw InterruptedIOException, and a read failure
 * counts as failed only when the store is not cancelled. PlaylistExpander gathers tracks from
 * parallel arrays and builds a new Playlist, with volatile flags that another thread can poll and
 * a cancel flag checked per track and at build.
 */
package com.valratro.walker.offline;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its details and its tracks.
 */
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

    /**
     * Writes a playlist, stamped with the time of writing, to the app's private file of a given
     * name, and reads it back in two steps: open reads the stamp into timestamp, readPlaylist the
     * playlist.
     */
    public static class PlaylistStore {
        public enum SaveMode { CANCELLED }

        /** Set to CANCELLED from another thread to stop the store at its next step. */
        public volatile SaveMode saveMode;
        /**
         * The time of writing: set by write to the current time, or by open from the first long of
         * the file. It is kept apart from playlist.timestamp, which is stored after the version.
         */
        public long timestamp;
        private Playlist playlist;
        private String filename;
        /**
         * Volatile so that a thread polling isOpening, isReading, isSaving or hasFailed sees the
         * value the working thread last wrote.
         */
        private volatile boolean opening;
        private volatile boolean reading;
        private volatile boolean saving;
        /**
         * Set on each failed read step to whether the store was not cancelled; write never changes
         * it.
         */
        private volatile boolean failed;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the time of writing; FileNotFoundException when there is no such file. */
        public void open(@NonNull Context context, @NonNull String filename) throws IOException {
            opening = true;
            // readPlaylist opens the file by this name, so open has to run before readPlaylist.
            this.filename = filename;
            try (DataInputStream in = openInput(context)) {
                timestamp = in.readLong();
            } catch (IOException e) {
                // A cancel surfaces as the InterruptedIOException from openInput and is not
                // counted as a failure; any other IOException, such as FileNotFoundException or an
                // EOFException on a short file, is.
                failed = !isCancelled();
                throw e;
            } finally {
                opening = false;
            }
        }

        public Playlist readPlaylist(@NonNull Context context) throws IOException {
            reading = true;
            try (DataInputStream in = openInput(context)) {
                // Skips the stamp that open has already read; every read below must follow the
                // order in which write wrote.
                in.readLong();
                Playlist playlist = new Playlist();
                playlist.id = readString(in);
                playlist.name = readString(in);
                playlist.description = readString(in);
                playlist.author = readString(in);
                playlist.artwork = readString(in);
                playlist.category = readString(in);
                playlist.version = in.readInt();
                playlist.timestamp = in.readLong();
                // With a count of zero or below the loop adds no tracks.
                for (int count = in.readInt(); count > 0; count--) {
                    String uri = readString(in);
                    String title = readString(in);
                    String description = readString(in);
                    // The fourth string is the track type, read last to match the order write uses
                    // for uri, title, description and type.
                    playlist.tracks.add(new AudioItem(uri, title, description, readString(in)));
                }
                return playlist;
            } catch (IOException e) {
                failed = !isCancelled();
                throw e;
            } finally {
                reading = false;
            }
        }

        public void write(@NonNull Context context, @NonNull String filename) throws IOException {
            saving = true;
            try {
                // Checked before openFileOutput, so a cancelled store leaves any existing file
                // untouched; a cancel that arrives after this check does not stop the write.
                stopIfCancelled();
                // The stamp kept in the field is the one written, so a later open of the same file
                // reads back this value.
                timestamp = System.currentTimeMillis();
                try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                        context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                    out.writeLong(timestamp);
                    // The six string fields in the fixed order that readPlaylist reads them back.
                    for (String field : new String[]{playlist.id, playlist.name, playlist.description,
                            playlist.author, playlist.artwork, playlist.category}) {
                        writeString(out, field);
                    }
                    out.writeInt(playlist.version);
                    out.writeLong(playlist.timestamp);
                    out.writeInt(playlist.tracks.size());
                    for (AudioItem track : playlist.tracks) {
                        writeString(out, track.uri);
                        writeString(out, track.title);
                        writeString(out, track.description);
                        writeString(out, track.type);
                    }
                }
            } finally {
                // Cleared in finally, so isSaving turns false after a cancel or a failure as well.
                saving = false;
            }
        }

        public boolean isOpening() {
            return opening;
        }

        public boolean isReading() {
            return reading;
        }

        /** True while write runs. */
        public boolean isSaving() {
            return saving;
        }

        public boolean isCancelled() {
            return saveMode == SaveMode.CANCELLED;
        }

        public boolean hasFailed() {
            return failed;
        }

        /** Opens the file for a reading step, or stops when cancelled. */
        private DataInputStream openInput(Context context) throws IOException {
            // Checked each time a step opens the file, so a cancel between open and readPlaylist
            // stops the second step before it reads anything.
            stopIfCancelled();
            return new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        }

        private void stopIfCancelled() throws IOException {
            if (isCancelled()) {
                throw new InterruptedIOException("cancelled");
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            // A value that was written as null comes back as null, and so does one that was
            // written as an empty string.
            String value = in.readUTF();
            return value.isEmpty() ? null : value;
        }

        private static void writeString(DataOutputStream out, String value) throws IOException {
            // writeUTF cannot take null, so null is written as an empty string.
            out.writeUTF(value == null ? "" : value);
        }
    }

    /**
     * Makes a new playlist of the given id and name, with the fields set on it and one track per
     * entry of the arrays given to addTracks.
     */
    public static class PlaylistExpander {
        public String description;
        public String author;
        public String artwork;
        public String category;
        public int version;
        public long timestamp;
        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean preparing;
        private volatile boolean building;
        private volatile boolean built;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * files sets the count, so titles, descriptions and trackTypes must be at least as long as
         * files. Calls add to the same list, and a cancel stops adding at the next entry while
         * keeping the tracks already added.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            preparing = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            preparing = false;
            return this;
        }

        /** The new playlist, or null when cancelled. */
        public Playlist build() {
            building = true;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.version = version;
            playlist.timestamp = timestamp;
            // The playlist gets its own list, so later addTracks calls do not change a playlist
            // that has already been built.
            playlist.tracks.addAll(tracks);
            // Decided by the cancel flag at this moment; a cancel after build has returned leaves
            // built true, so isPending stays false.
            built = !cancelled;
            building = false;
            return built ? playlist : null;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPreparing() {
            return preparing;
        }

        public boolean isBuilding() {
            return building;
        }

        /** True while tracks are added or the playlist is built (the 06099 manager's check). */
        public boolean isRunning() {
            return preparing || building;
        }

        /** True from the making of the expander until it has built or is cancelled. */
        public boolean isPending() {
            return !built && !cancelled;
        }
    }
}
