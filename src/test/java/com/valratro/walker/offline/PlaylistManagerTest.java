/*
 * Drives two playlist manager services through load, save, expand and cancel, and checks what each
 * one reports. Each manager's action and broadcast names begin with that class's prefix, while
 * both use the same extra keys. Set-up resets Platform and both managers' static playlists, then
 * registers one local receiver for five broadcast names under both prefixes. The receiver records
 * each broadcast as its last action segment, followed by the STATUS extra when one is present.
 * run() clears that record, starts one intent and lets Platform run it to the end, so its result
 * lists only that start's broadcasts, in order.
 */
package com.valratro.walker.offline;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final Class<Audioplayer_1606207400_21e172fbe0_PlaylistManager> M1 = Audioplayer_1606207400_21e172fbe0_PlaylistManager.class;
    private static final Class<Audioplayer_1606206099_22225cc650_PlaylistManager> M2 = Audioplayer_1606206099_22225cc650_PlaylistManager.class;
    /**
     * The prefixes come from the classes, so action and broadcast names follow whatever each
     * manager declares.
     */
    private static final String P1 = Audioplayer_1606207400_21e172fbe0_PlaylistManager.getPrefix();
    private static final String P2 = Audioplayer_1606206099_22225cc650_PlaylistManager.getPrefix();
    private static final String EXTRA = "com.valratro.walker.offline.PlaylistManager.extra.";
    /**
     * The expected tail of describe() for the three bundled tracks, as "|uri title description
     * type" each; the uri is the bare file name.
     */
    private static final String TRACKS = "|forest_path.mp3 Forest Path Birdsong under the old oaks audio/mpeg"
            + "|river_bank.mp3 River Bank Water over the stones by the mill audio/mpeg"
            + "|hill_top.mp3 Hill Top Wind across the summit audio/mpeg";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver on the main thread and cleared before each start whose broadcasts are
     * checked.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        Platform.reset();
        // The static playlists outlive the application that each test gets, so they are cleared
        // here.
        Audioplayer_1606207400_21e172fbe0_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1606206099_22225cc650_PlaylistManager.setLoadedPlaylist(null);
        IntentFilter filter = new IntentFilter();
        // With the default category in the filter, a broadcast carrying that category still
        // matches; a broadcast with no category matches in any case.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String prefix : new String[]{P1, P2}) {
            for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + name);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // For example, an action ending ".ERROR" with STATUS "ERROR_SAVING" is recorded as
                // "ERROR ERROR_SAVING".
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status == null ? "" : " " + status));
            }
        }, filter);
    }

    @Test
    public void expandSavesThenLoads() {
        Playlist source = source();
        Audioplayer_1606207400_21e172fbe0_PlaylistManager.setCurrentPlaylist(source);
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expandIntent()));
        // The audio service is handed the very object that was set, not a copy.
        assertSame(source, AudioService.getPlaylist());
        // The expanded playlist keeps the source's text fields, gets the three tracks, and has
        // version and timestamp 0 instead of 2 and 5.
        assertEquals("walk Walk d a w c 0 0" + TRACKS, describe(Audioplayer_1606207400_21e172fbe0_PlaylistManager.getCurrentPlaylist()));

        Audioplayer_1606207400_21e172fbe0_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(asList("PLAYLIST_LOADED"), run(Audioplayer_1606207400_21e172fbe0_PlaylistManager.createLoadIntent(app, "walk")));
        Playlist loaded = Audioplayer_1606207400_21e172fbe0_PlaylistManager.getCurrentPlaylist();
        assertEquals("walk Walk d a w c 0 0" + TRACKS, describe(loaded));
        assertSame(loaded, AudioService.getPlaylist());
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1606207400_21e172fbe0_PlaylistManager.readStatus(app));
    }

    @Test
    public void savesOrFailsWithoutPlaylist() {
        Audioplayer_1606207400_21e172fbe0_PlaylistManager.setCurrentPlaylist(source());
        assertEquals(asList("PLAYLIST_SAVED"), run(intent(M1, P1, "SAVE", "mine")));
        assertEquals(asList("PLAYLIST_LOADED"), run(Audioplayer_1606207400_21e172fbe0_PlaylistManager.createLoadIntent(app, "mine")));
        // The saved source had no tracks, so the loaded copy has none and keeps version 2 and
        // timestamp 5.
        assertEquals("walk Walk d a w c 2 5", describe(Audioplayer_1606207400_21e172fbe0_PlaylistManager.getCurrentPlaylist()));

        Audioplayer_1606207400_21e172fbe0_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, saving reports ERROR with status ERROR_SAVING, and readStatus
        // then returns the same status.
        assertEquals(asList("ERROR ERROR_SAVING"), run(intent(M1, P1, "SAVE", "other")));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audioplayer_1606207400_21e172fbe0_PlaylistManager.readStatus(app));
    }

    @Test
    public void notLoadedWhenMissingStaleOrUnnamed() throws Exception {
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(Audioplayer_1606207400_21e172fbe0_PlaylistManager.createLoadIntent(app, "none")));

        // A file that the store wrote two days ago: it starts with the time of writing.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("old", Context.MODE_PRIVATE))) {
            // 86400000 ms is one day, so the file claims to be two days old.
            out.writeLong(System.currentTimeMillis() - 2 * 86400000L);
        }
        Intent load = Audioplayer_1606207400_21e172fbe0_PlaylistManager.createLoadIntent(app, "old");
        // A maximum age of one day against a two-day-old file gives STALE.
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), run(load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L)));

        assertEquals(asList("ERROR ERROR_LOADING"), run(Audioplayer_1606207400_21e172fbe0_PlaylistManager.createLoadIntent(app, "")));
    }

    @Test
    public void cancelsLoadAndExpand() throws Exception {
        // A named pipe keeps the load in the store's open until the test closes its writing end.
        File pipe = new File(app.getFilesDir(), "pipe");
        // Needs an mkfifo command on the host; exit status 0 means the pipe exists.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        heard.clear();
        // Platform.start does not wait for the worker, so the load stays blocked opening the pipe.
        Platform.start(Audioplayer_1606207400_21e172fbe0_PlaylistManager.createLoadIntent(app, "pipe"));
        // Opening a FIFO for writing blocks until a reader opens it, so once this returns the load
        // is past its open. The daemon thread cannot keep the JVM alive if that never happens, and
        // the 20 s limit fails the test instead.
        FutureTask<FileOutputStream> opened = new FutureTask<>(() -> new FileOutputStream(pipe));
        Thread opener = new Thread(opened);
        opener.setDaemon(true);
        opener.start();
        FileOutputStream writer = opened.get(20, TimeUnit.SECONDS);
        assertEquals(PlaylistStatus.LOADING, Audioplayer_1606207400_21e172fbe0_PlaylistManager.readStatus(app));
        assertTrue(Audioplayer_1606207400_21e172fbe0_PlaylistManager.isLoadingOrExpanding(app));
        assertFalse(Audioplayer_1606207400_21e172fbe0_PlaylistManager.isSavingOrExpanding(app));
        assertFalse(Audioplayer_1606207400_21e172fbe0_PlaylistManager.isExpanding(app));
        Platform.start(intent(M1, P1, "CANCEL", null));
        // Closing the writer gives the blocked read an end of file, so the load can finish and
        // report the cancel.
        writer.close();
        Platform.run();
        assertEquals(asList("ERROR CANCELLED_LOADING"), heard);

        Audioplayer_1606207400_21e172fbe0_PlaylistManager.setCurrentPlaylist(source());
        heard.clear();
        Platform.start(intent(M1, P1, "CANCEL", null));
        // The cancel is started before the expand, and the expand is still expected to report
        // CANCELLED_EXPANDING.
        Platform.start(expandIntent());
        Platform.run();
        assertEquals(asList("ERROR CANCELLED_EXPANDING"), heard);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1606207400_21e172fbe0_PlaylistManager.readStatus(app));
    }

    @Test
    public void manager06099ExpandsSavesAndLoads() {
        Audioplayer_1606206099_22225cc650_PlaylistManager.setLoadedPlaylist(source());
        // Reuses the first manager's expand extras, retargeted to the second manager's class and
        // action.
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expandIntent().setClass(app, M2).setAction(P2 + "action.EXPAND")));
        assertEquals(asList("PLAYLIST_SAVED"), run(intent(M2, P2, "SAVE", "copy")));

        Audioplayer_1606206099_22225cc650_PlaylistManager.setLoadedPlaylist(null);
        assertEquals(asList("PLAYLIST_LOADED"), run(Audioplayer_1606206099_22225cc650_PlaylistManager.createLoadIntent(app, "copy")));
        // The second manager's loaded copy has null author and artwork but keeps version 2,
        // timestamp 5 and the tracks.
        assertEquals("walk Walk d null null c 2 5" + TRACKS, describe(Audioplayer_1606206099_22225cc650_PlaylistManager.getLoadedPlaylist()));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1606206099_22225cc650_PlaylistManager.readStatus(app));

        heard.clear();
        Platform.start(intent(M2, P2, "CANCEL", null));
        Platform.start(intent(M2, P2, "EXPAND", null));
        Platform.run();
        assertEquals(asList("ERROR CANCELLED_EXPANDING"), heard);
    }

    private List<String> run(Intent intent) {
        heard.clear();
        // The shadow application records the start, and Platform.run takes it from there and runs
        // it.
        app.startService(intent);
        Platform.run();
        return heard;
    }

    private Intent expandIntent() {
        return Audioplayer_1606207400_21e172fbe0_PlaylistManager.createExpandIntent(app, "walk", R.array.track_files,
                R.array.track_titles, R.array.track_descriptions, R.array.track_types, true);
    }

    private Intent intent(Class<?> manager, String prefix, String action, String filename) {
        // An explicit intent to the manager class, whose action is prefix + "action." + name; the
        // FILENAME extra may be null.
        return new Intent(prefix + "action." + action, null, app, manager).putExtra(EXTRA + "FILENAME", filename);
    }

    private static Playlist source() {
        // Has no tracks, so describe() of it ends after the timestamp.
        Playlist playlist = new Playlist();
        playlist.id = "walk";
        playlist.name = "Walk";
        playlist.description = "d";
        playlist.author = "a";
        playlist.artwork = "w";
        playlist.category = "c";
        playlist.version = 2;
        playlist.timestamp = 5;
        return playlist;
    }

    private static String describe(Playlist p) {
        // Joins the fields with spaces; a null field prints as "null", as the second manager's
        // expectation relies on.
        StringBuilder text = new StringBuilder(String.join(" ", p.id, p.name, p.description, p.author, p.artwork, p.category))
                .append(" ").append(p.version).append(" ").append(p.timestamp);
        for (AudioItem track : p.tracks) {
            text.append("|").append(String.join(" ", track.uri, track.title, track.description, track.type));
        }
        return text.toString();
    }
}
