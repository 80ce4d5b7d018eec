/*
 * Drives the player activity under Robolectric from set-up to what the user sees. Each test resets
 * Platform, starts a loopback HTTP server that counts its requests and answers any /walks/ path
 * with four bytes of audio/mpeg, gives every media source fixed info, and stores a null cache map.
 * open() binds the cache service before building the activity, then runs every service start that
 * the activity asked for. The tests then tap or long-press rows of the tracks list and check row
 * texts, dialogs, toasts and the request count. The server stops after each test, so the next
 * set-up can bind the same port again.
 */
package com.valratro.walker.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The player as the start opens it: its services run through Platform, its tracks come from a
 * server on this machine at the address that the app's setting names.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts each request that reaches the server; the tap test reads it to tell a download from a
     * play of the cached file.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    /**
     * The cache service bound by the latest open(); cacheTrack dereferences it, so a test must
     * call open() first.
     */
    private CacheController cache;

    @Before
    public void setUp() throws IOException {
        Platform.reset();
        // Backlog 0 asks for the system default; if port 8080 is taken, create throws and the test
        // fails in set-up.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 0);
        server.createContext("/walks/", exchange -> {
            requests.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length 4 matches the four bytes written next.
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write(new byte[]{1, 2, 3, 4});
            exchange.close();
        });
        server.start();
        // MediaInfo(60000, 0) gives every data source a 60 s duration and no preparation delay,
        // whatever URI or path the player is handed.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioCacheService.putCacheMap(app.getString(R.string.cache_filename), null);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops at once and frees port 8080 for the next test's set-up.
        server.stop(0);
    }

    private Audioplayer_1606207400_21e172fbe0 open() {
        // Binding must come before the activity is built, so the activity's bindService reaches
        // the binder that Platform registered.
        cache = Platform.bindable(AudioCacheService.class);
        Audioplayer_1606207400_21e172fbe0 activity = Robolectric.buildActivity(Audioplayer_1606207400_21e172fbe0.class).setup().get();
        // Runs the service starts that the activity's creation queued, and their worker threads,
        // until none is left.
        Platform.run();
        return activity;
    }

    /**
     * The child index equals the adapter position only while every row is laid out; past
     * getChildCount() the cast receives null.
     */
    private static TextView track(Audioplayer_1606207400_21e172fbe0 activity, int position) {
        return (TextView) ((RecyclerView) activity.findViewById(R.id.tracks)).getChildAt(position);
    }

    private static List<String> shownTitles(Audioplayer_1606207400_21e172fbe0 activity) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < ((RecyclerView) activity.findViewById(R.id.tracks)).getChildCount(); i++) {
            titles.add(track(activity, i).getText().toString());
        }
        return titles;
    }

    /** Puts the track's file in the cache, as a finished download leaves it. */
    private String cacheTrack(String file) throws IOException {
        // The track's URI is the server setting followed by the file name, the same key that the
        // tap downloads under.
        String uri = app.getString(R.string.track_server) + file;
        String path = cache.getFilePath(uri);
        // The cache path may lie in a directory that does not exist yet, and FileOutputStream
        // would fail without it.
        new File(path).getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(1);
        }
        cache.setItemFlag(uri, true);
        return path;
    }

    /** Waits for the track info read on its worker thread: an info dialog or a toast ends it. */
    private static Dialog longPress(TextView track) throws InterruptedException {
        track.performLongClick();
        // Polls for up to 200 × 10 ms, about 2 s, while the progress dialog is still the latest
        // and no toast has come; each round idles the main looper so that a result posted from the
        // worker is shown. On timeout the progress dialog is returned.
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void opening_expands_and_saves_the_bundled_playlist_and_then_loads_it() {
        List<String> titles = java.util.Arrays.asList(app.getResources().getStringArray(R.array.track_titles));
        Audioplayer_1606207400_21e172fbe0 first = open();
        assertEquals(titles, shownTitles(first));
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1606207400_21e172fbe0_PlaylistManager.readStatus(app));
        assertEquals(app.getString(R.string.playlist_name), first.getTitle());

        // The second open finds the file saved by the first, so the status read afterwards is
        // FRESH.
        Audioplayer_1606207400_21e172fbe0 second = open();
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1606207400_21e172fbe0_PlaylistManager.readStatus(app));
        assertEquals(titles, shownTitles(second));
    }

    @Test
    @Config(qualifiers = "land")
    public void the_grid_takes_more_columns_when_the_screen_is_wider_than_in_portrait() {
        RecyclerView tracks = open().findViewById(R.id.tracks);
        // Under the land qualifier the manager is expected to lay the rows out in 3 columns.
        assertEquals(3, ((ColumnGridLayoutManager) tracks.getLayoutManager()).getSpanCount());

        ViewGroup parent = (ViewGroup) tracks.getParent();
        // Detaching and attaching again checks that the span count is computed from the same width
        // and stays 3.
        parent.removeView(tracks);
        parent.addView(tracks);
        assertEquals("attached again, it adapts from the same count", 3, ((ColumnGridLayoutManager) tracks.getLayoutManager()).getSpanCount());
    }

    @Test
    public void a_tap_downloads_the_track_then_plays_it_and_a_focus_loss_reaches_the_user() {
        Audioplayer_1606207400_21e172fbe0 activity = open();
        track(activity, 0).performClick();
        // Runs the download started by the tap, which makes the one server request, and then the
        // play.
        Platform.run();
        assertEquals(1, requests.get());
        assertEquals("Forest Path (PLAYING)", track(activity, 0).getText().toString());

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Plays the system's part: the listener of the latest focus request gets AUDIOFOCUS_LOSS,
        // and idling delivers the toast and the row update.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.audio_focus_lost), ShadowToast.getTextOfLatestToast());
        assertEquals("Forest Path (PAUSED)", track(activity, 0).getText().toString());

        track(activity, 0).performClick();
        Platform.run();
        // The count stays at 1 because the second tap finds the file that the first download
        // cached.
        assertEquals("the cached file plays without a download", 1, requests.get());
        assertEquals("Forest Path (PLAYING)", track(activity, 0).getText().toString());
    }

    @Test
    public void a_long_press_shows_the_track_info_read_from_its_cached_file() throws Exception {
        Audioplayer_1606207400_21e172fbe0 activity = open();
        String path = cacheTrack("forest_path.mp3");
        // The metadata is keyed by the cached file's path, so it is found only if the info read
        // opens that file.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Field Recorder");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

        Dialog info = longPress(track(activity, 0));
        assertTrue(info.isShowing());
        assertEquals("Forest Path", shadowOf((AlertDialog) info).getTitle());
        // The two empty arguments are the fields for which no metadata was added; the last is the
        // track's own description.
        assertEquals(app.getString(R.string.track_info, "Field Recorder", "", "2019", "", "Birdsong under the old oaks"),
                shadowOf((AlertDialog) info).getMessage().toString());
    }

    @Test
    public void a_track_with_no_cached_file_shows_its_own_info_and_a_failed_read_shows_a_toast() throws Exception {
        Audioplayer_1606207400_21e172fbe0 activity = open();
        // Row 1 has no cached file, so every metadata field is empty and only the playlist's own
        // description appears.
        Dialog info = longPress(track(activity, 1));
        assertEquals("River Bank", shadowOf((AlertDialog) info).getTitle());
        assertEquals(app.getString(R.string.track_info, "", "", "", "", "Water over the stones by the mill"),
                shadowOf((AlertDialog) info).getMessage().toString());
        info.dismiss();

        String path = cacheTrack("hill_top.mp3");
        // Reading this path throws, so no info dialog replaces the progress dialog and the wait
        // ends on the toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("unreadable"));
        Dialog progress = longPress(track(activity, 2));
        assertTrue(progress instanceof ProgressDialog);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
