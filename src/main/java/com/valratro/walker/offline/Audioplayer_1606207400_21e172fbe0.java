/*
 * An activity that shows the playlist's tracks and plays them from the audio cache. onCreate
 * registers a local receiver, starts and binds the cache service, and asks the playlist manager to
 * load the saved playlist; the manager's result broadcasts then show the tracks or build a new
 * playlist. A tap plays a cached file at once or asks the cache to download it, parking the track
 * in waitingItem until a cache broadcast names its URI. A long press reads the file's tags on a
 * worker thread behind progress dialog 3, fills the track fields and shows them in dialog 2.
 */
package com.valratro.walker.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The player: shows the playlist's tracks in a grid, plays a track on a tap (from the audio cache,
 * downloading it first when it is not there) and shows a track's info on a long press.
 */
public class Audioplayer_1606207400_21e172fbe0 extends Activity {
    /**
     * The manager's broadcast actions are its prefix, then "broadcast.", then a result name such
     * as PLAYLIST_LOADED.
     */
    private static final String MANAGER_PREFIX = Audioplayer_1606207400_21e172fbe0_PlaylistManager.getPrefix() + "broadcast.";
    private static final String CACHE_PREFIX = "com.valratro.walker.offline.AudioCache.broadcast.";
    private static final String EXTRA_FROM_URI = "com.valratro.walker.offline.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.valratro.walker.offline.extra.TO_PATH";

    String focusLossMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackDescription;
    boolean trackInfoReady;

    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    private PlaybackHelper playbackHelper;
    private CacheController cache;
    private AudioItem playingItem;
    private UpdateType playingState;
    /** The track that plays once the cache reports its file. */
    private AudioItem waitingItem;
    private boolean readingTrackInfo;

    /**
     * cache stays null until the bind completes and after a disconnect, so every use of it in this
     * class checks for null first.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cache = (CacheController) ((ServiceBinder<?>) service).getService();
            // Binding also tells the service which cache file this player uses.
            cache.setActiveFile(getString(R.string.cache_filename));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(MANAGER_PREFIX + "PLAYLIST_LOADED") || action.equals(MANAGER_PREFIX + "PLAYLIST_EXPANDED")) {
                showPlaylist();
            } else if (action.equals(MANAGER_PREFIX + "PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else if (waitingItem != null && uriOf(waitingItem).equals(intent.getStringExtra(EXTRA_FROM_URI))) {
                AudioItem item = waitingItem;
                waitingItem = null;
                play(item, intent.getStringExtra(EXTRA_TO_PATH));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        RecyclerView list = findViewById(R.id.tracks);
        list.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.span_count)));
        list.setAdapter(adapter);
        playbackHelper = new PlaybackHelper(this);

        IntentFilter filter = new IntentFilter(MANAGER_PREFIX + "PLAYLIST_LOADED");
        filter.addAction(MANAGER_PREFIX + "PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER_PREFIX + "PLAYLIST_EXPANDED");
        filter.addAction(CACHE_PREFIX + "DOWNLOADED");
        filter.addAction(CACHE_PREFIX + "ALREADY_IN_CACHE");
        // The senders add CATEGORY_DEFAULT to their broadcasts, and an intent matches a filter
        // only when the filter holds each of the intent's categories, so without this line none of
        // these actions would arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // The receiver is registered before the load starts, so the load's result broadcast cannot
        // arrive unheard.
        startService(new Intent("com.valratro.walker.offline.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(Audioplayer_1606207400_21e172fbe0_PlaylistManager.createLoadIntent(this, getString(R.string.playlist_filename)));
    }

    @Override
    protected void onDestroy() {
        // Unregistering first keeps broadcasts from reaching an activity whose player has been
        // released.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(cacheConnection);
        playbackHelper.release();
        super.onDestroy();
    }

    private void showPlaylist() {
        tracks.clear();
        // The grid copies the manager's current tracks, while the title comes from the playlist
        // that AudioService was last told of.
        tracks.addAll(Audioplayer_1606207400_21e172fbe0_PlaylistManager.getCurrentPlaylist().tracks);
        adapter.notifyDataSetChanged();
        setTitle(AudioService.getPlaylist().name);
    }

    /** Nothing was saved: a new playlist gets the bundled tracks and is saved after. */
    private void expandPlaylist() {
        Playlist playlist = new Playlist();
        playlist.id = getString(R.string.playlist_id);
        playlist.name = getString(R.string.playlist_name);
        Audioplayer_1606207400_21e172fbe0_PlaylistManager.setCurrentPlaylist(playlist);
        startService(Audioplayer_1606207400_21e172fbe0_PlaylistManager.createExpandIntent(this, getString(R.string.playlist_filename),
                R.array.track_files, R.array.track_titles, R.array.track_descriptions, R.array.track_types, true));
    }

    /** The track's file on the track server, which is also its key in the audio cache. */
    private String uriOf(AudioItem item) {
        return getString(R.string.track_server) + item.uri;
    }

    /** The track's cached file, or null when the cache does not hold it. */
    private String cachedFile(AudioItem item) {
        String uri = uriOf(item);
        // The downloaded flag can stay set after the file is gone, so the file is checked too; a
        // missing file gives null and the next tap downloads again.
        if (cache != null && cache.isDownloaded(uri)) {
            String path = cache.getFilePath(uri);
            return new File(path).exists() ? path : null;
        }
        return null;
    }

    private void onTrackClick(AudioItem item) {
        String path = cachedFile(item);
        if (path != null) {
            play(item, path);
        } else if (cache != null) {
            // Only one track waits at a time: tapping another uncached track replaces it.
            waitingItem = item;
            // The boolean result is not used; the outcome arrives as a DOWNLOADED or
            // ALREADY_IN_CACHE broadcast.
            cache.downloadItem(uriOf(item));
        }
    }

    private void play(AudioItem item, String path) {
        playbackHelper.play(path, new TrackPlaybackListener(item));
    }

    private void onPlaybackUpdate(AudioItem item, UpdateType updateType) {
        playingItem = item;
        playingState = updateType;
        // Rebinding every row moves the state label to the playing track.
        adapter.notifyDataSetChanged();
        // onMessage only stores a focus-loss message; it shows once, at the next playback update,
        // and is then cleared.
        if (focusLossMessage != null) {
            Toast.makeText(this, focusLossMessage, Toast.LENGTH_LONG).show();
            focusLossMessage = null;
        }
    }

    /** Reads the track's tags from its cached file on a worker thread, behind a progress dialog. */
    private void showTrackInfo(final AudioItem item) {
        // A long press during a read is ignored; each of the three outcomes (fallback, dialog
        // callback, failure) clears the flag through endTrackInfoRead.
        if (readingTrackInfo) {
            return;
        }
        readingTrackInfo = true;
        trackInfoReady = false;
        showDialog(3);
        final String path = cachedFile(item);
        if (path == null) {
            // Called here on the main thread, runOnUiThread runs the fallback at once, which
            // removes the progress dialog just shown.
            runOnUiThread(new TrackInfoFallback(item));
            return;
        }
        new Thread(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                TrackInfo info = new TrackInfo();
                info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                // When all three tags are missing the callback gets null and blanks them; a single
                // missing tag, say album null with artist "X", is blanked later by
                // blankMissingTrackFields.
                final TrackInfo found = (info.artist == null && info.album == null && info.year == null) ? null : info;
                runOnUiThread(() -> new TrackInfoDialogCallback(item).onTrackInfo(found));
            } catch (RuntimeException e) {
                runOnUiThread(() -> {
                    endTrackInfoRead();
                    new TrackInfoFailure().run();
                });
            }
        }).start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is the progress dialog and dialog 2 the track info; an activity builds each id
        // once and reuses it until removeDialog, which is why dialog 2 is removed before each
        // showDialog(2).
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        // Before any info is ready, id 2 falls through to the default, which builds no dialog.
        if (id == 2 && trackInfoReady) {
            return new AlertDialog.Builder(this)
                    .setTitle(trackTitle)
                    .setMessage(getString(R.string.track_info, trackArtist, trackAlbum, trackYear, trackComment, trackDescription))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /** Makes the track fields ready to show: a tag that the file lacks shows as empty. */
    private void blankMissingTrackFields() {
        trackArtist = trackArtist == null ? "" : trackArtist;
        trackAlbum = trackAlbum == null ? "" : trackAlbum;
        trackYear = trackYear == null ? "" : trackYear;
    }

    /** Ends the read, so that another track's info can be asked for. */
    private void endTrackInfoRead() {
        readingTrackInfo = false;
    }

    /** Drops the info dialog of an earlier track, so that showDialog(2) builds a new one. */
    private void removeTrackInfoDialog() {
        removeDialog(2);
    }

    private final class TrackPlaybackListener implements PlaybackHelper.Listener {
        final AudioItem item;

        TrackPlaybackListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void onUpdate(UpdateType updateType) {
            onPlaybackUpdate(item, updateType);
        }

        @Override
        public final void onMessage(String message, int audioFocusReason) {
            // Only full loss and loss that allows ducking keep the message; the last case needs no
            // break.
            switch (audioFocusReason) {
                // Other focus changes are ignored.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                case AudioManager.AUDIOFOCUS_LOSS:
                    focusLossMessage = message;
            }
        }
    }

    private final class TrackInfoDialogCallback implements TrackInfoCallback {
        final AudioItem item;

        TrackInfoDialogCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // The progress dialog goes first, then the fields are set, and only after
            // trackInfoReady is set is the old info dialog dropped and a new one built from them.
            removeDialog(3);
            endTrackInfoRead();
            trackTitle = item.title;

            if (info != null) {
                trackArtist = info.artist;
                trackAlbum = info.album;
                trackYear = info.year;
            } else {
                trackArtist = "";
                trackAlbum = "";
                trackYear = "";
            }

            trackComment = "";
            trackDescription = item.description;
            blankMissingTrackFields();
            trackInfoReady = true;
            removeTrackInfoDialog();
            showDialog(2);
        }
    }

    private final class TrackInfoFallback implements Runnable {
        final AudioItem item;

        TrackInfoFallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void run() {
            removeDialog(3);
            endTrackInfoRead();
            removeTrackInfoDialog();
            trackTitle = item.title;
            trackArtist = "";
            trackAlbum = "";
            trackYear = "";
            trackComment = "";
            trackDescription = item.description;
            blankMissingTrackFields();
            trackInfoReady = true;
            showDialog(2);
        }
    }

    /**
     * Failure path: removes dialog 3 and shows a long toast.
     */
    private final class TrackInfoFailure implements Runnable {
        @Override
        public final void run() {
            removeDialog(3);
            // The track fields and dialog 2 are left as they were.
            Toast.makeText(Audioplayer_1606207400_21e172fbe0.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    private class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // ViewHolder is abstract, so an empty anonymous subclass is enough to hold the
            // inflated row.
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.track, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            // The row layout's root view is the TextView itself.
            TextView title = (TextView) holder.itemView;
            // The match is by object identity, so only the row holding the same AudioItem that
            // PlaybackHelper reported shows the state, formatted from its title and the state's
            // name.
            title.setText(item == playingItem ? getString(R.string.track_state, item.title, playingState.name()) : item.title);
            // Listeners are set again on each bind because recycled rows otherwise keep those of
            // an earlier track.
            title.setOnClickListener(view -> onTrackClick(item));
            title.setOnLongClickListener(view -> {
                showTrackInfo(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
