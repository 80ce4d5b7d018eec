/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts plus a status name stored in private
 * SharedPreferences. Callers build requests with createLoadIntent or createExpandIntent;
 * onHandleIntent dispatches by action, and each path calls setStatus before broadcasting, so every
 * broadcast carries the latest status. The static currentPlaylist is shared by every instance:
 * expand and save read it, and successful load and expand broadcasts replace it. Cancel requests
 * are handled in onStartCommand on the main thread, which flags the store and expander the worker
 * is using.
 */
package com.valratro.walker.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1606207400_21e172fbe0_PlaylistManager extends IntentService {
    /**
     * Assigned in onCreate; every broadcast is sent from onHandleIntent, which only runs after
     * onCreate, so it is set by then.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Preferences file that holds the persisted status; readStatus opens the same file from any
     * ContextWrapper, so other components can query progress without binding to the service.
     */
    public static final String PREFS = "com.valratro.walker.offline.Audioplayer_1606207400_21e172fbe0.PlaylistManager";
    public static final String PREFS_STATUS = "STATUS";

    // Intent and broadcast actions are prefixed with this
    public static String getPrefix() {return "com.valratro.walker.offline.Audioplayer_1606207400_21e172fbe0" + ".PlaylistManager.";}

    /**
     * In-memory copy of the last status set here, read by onDestroy and copied into broadcasts.
     * Each new instance starts at UNKNOWN, while the persisted value keeps whatever the previous
     * instance wrote last.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never reset in this instance. A later load still runs but
     * reports CANCELLED_LOADING, and a later expand returns before building.
     */
    private volatile boolean cancelled;

    /**
     * Store and expander of the latest save, load or expand, kept after the work ends. They are
     * volatile because onStartCommand and onDestroy touch them on the main thread while the worker
     * assigns them.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so it outlives service instances and is shared with callers of getCurrentPlaylist
     * and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    // Intent Actions
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    // Extra intent parameters
    private static final String EXTRA_FILENAME = "com.valratro.walker.offline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.valratro.walker.offline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.valratro.walker.offline.PlaylistManager.extra.STATUS";

    private static final String EXTRA_FILES_RES_ID = "com.valratro.walker.offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.valratro.walker.offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valratro.walker.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.valratro.walker.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valratro.walker.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.valratro.walker.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Broadcast actions
    private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when the
     * age limit is above zero. The one-day default in onHandleIntent applies only to intents
     * lacking this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1606207400_21e172fbe0_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The four IDs name string-array resources that supply the new tracks. The filename is only
     * used when saveAfterExpanding is true.
     */
    static Intent createExpandIntent(Context context, String filename, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, boolean saveAfterExpanding) {
        Intent intent = new Intent(ACTION_EXPAND, null, context, Audioplayer_1606207400_21e172fbe0_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
        intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
        return intent;
    }

    public Audioplayer_1606207400_21e172fbe0_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1606207400_21e172fbe0_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only a store that is still opening or reading is flagged as cancelled; when the status
        // is SAVING it is left alone.
        if (status != PlaylistStatus.SAVING &&
                playlistStore != null &&
                (playlistStore.isOpening() || playlistStore.isReading())) {
            // Don't interrupt the store while it is saving the playlist
            playlistStore.saveMode =  Playlist.PlaylistStore.SaveMode.CANCELLED;
        }
        // Only an expander that is still preparing or building is cancelled.
        if (playlistExpander != null && (playlistExpander.isPreparing() || playlistExpander.isBuilding())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process. Only
     * one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any work, so isLoadingOrExpanding reports true for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename skips loading and reports ERROR_LOADING; the error
                // broadcast then has no filename when it was null.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after loadPlaylist returns, via the instance flag,
                    // the store, or any expander still held from an earlier expand. A cancelled
                    // load is reported as an error even when a playlist was read.
                    if (cancelled
                            || playlistStore != null && playlistStore.isCancelled()
                            || playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        // A null result means loadPlaylist stopped early, so the not-loaded
                        // broadcast carries the reason it stored, such as NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works from the shared current playlist, so a load or
                // setCurrentPlaylist must come first; without one the request ends in
                // ERROR_EXPANDING.
                Playlist sourcePlaylist = getCurrentPlaylist();
                String playlistId = null;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;

                    // Missing extras become 0, which is not a valid resource ID, so callers have
                    // to supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving. A null filename still yields true here,
                    // and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist;
                    // A cancel that arrived before this point ends the request before any expander
                    // is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {

                        playlist = null;
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander goes into the field before building, so a cancel
                            // request or onDestroy can stop it mid-build.
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.description = sourcePlaylist.description;
                            playlistExpander.author = sourcePlaylist.author;
                            playlistExpander.artwork = sourcePlaylist.artwork;
                            playlistExpander.category = sourcePlaylist.category;
                            playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    }

                    // A cancelled expander wins over a non-null result, so a partial playlist is
                    // never broadcast as expanded.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        // Order: persist EXPANDED, hand AudioService the source playlist, then
                        // broadcast, which also replaces currentPlaylist with the expanded one. A
                        // following save overwrites EXPANDED with SAVING and then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        broadcastPlaylistExpanded(filename, playlist);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the shared current playlist; a null playlist or filename is reported as
                // ERROR_SAVING by savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the work already in progress instead of waiting behind it. super still queues the cancel
        // intent, and onHandleIntent then does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.saveMode =  Playlist.PlaylistStore.SaveMode.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A new store is made for each save and kept in the field, so a cancel request can set its
     * saveMode while it writes.
     */
    private void savePlaylist(@Nullable Playlist playlist, @Nullable String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistStore(playlist);
            try {

                playlistStore.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Returns null on every failure and leaves the reason in status. The age is the time since the
     * store's timestamp; with a one-day limit of 86,400,000 ms, a file written 90,000,000 ms ago
     * is STALE. A timestamp in the future gives a negative age and is also STALE. A limit of 0 or
     * less skips the check.
     */
    private Playlist loadPlaylist(@NonNull String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistStore();
        try {
            // The time is taken before opening, so time spent opening is not counted in the age.
            long currentTime = System.currentTimeMillis();
            playlistStore.open(this, filename);
            // open can end in a cancelled or failed state without throwing, so both are checked
            // before the timestamp is used.
            if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            long age = currentTime - playlistStore.timestamp;
            if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // currentPlaylist is not set here; broadcastPlaylistLoaded sets it afterwards, and
            // only when the playlist is non-null.
            playlist = playlistStore.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e) {
            playlist = null;
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            playlist = null;
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been written yet. valueOf throws IllegalArgumentException
     * if the stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(@NonNull ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Keeps the in-memory status and the persisted copy in step, so broadcasts and readStatus
     * report the same value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(PREFS_STATUS, status);
    }

    private void writeStatus(@NonNull String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously before returning, unlike apply, so readStatus in
                // another component sees the new value once setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Lets other code supply the playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void broadcastPlaylistLoaded(@Nullable String filename, @Nullable Playlist playlist) {
        if (playlist == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is replaced before sending, so receivers that call getCurrentPlaylist
        // see the playlist named in the broadcast.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(@Nullable String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status lets receivers tell a missing file from a stale or unreadable one.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(@Nullable String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(@Nullable String filename, @Nullable Playlist playlist) {
        if (playlist == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // As with loading, the shared playlist is replaced first; this broadcast carries only the
        // playlist ID.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(@Nullable String filename, @Nullable String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is always included; filename and playlist ID are added only when non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they reflect the last value written by any
     * instance, even after the service has stopped.
     */
    static boolean isExpanding(@NonNull ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(@NonNull ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(@NonNull ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }
}
