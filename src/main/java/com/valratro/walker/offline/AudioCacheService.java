package com.valratro.walker.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, driven by onStartCommand actions, and as a bound one returning
 * a ServiceBinder; both routes end in the same CacheController methods, so changes go through the
 * single active map.
 */
public class AudioCacheService extends Service implements CacheController {
    /**
     * Process-wide registry of maps keyed by cache filename, created on the first putCacheMap with
     * a non-empty name. Being static, its entries outlive any one service instance, which is why
     * onDestroy detaches its listeners from the active map before letting go of it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private CacheController.CacheStatusListener statusListener;
    private AudioCacheMap audioCacheMap;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of started downloads still holding the foreground notification. enqueueDownload adds
     * one per download it starts; a completion, cancellation or error that counts as dequeued
     * takes one away, the value is clamped at zero, and reaching zero saves a changed map and
     * leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Set in onCreate; every broadcast this class sends or receives goes through it, so none of
     * the broadcasting code may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * URIs whose downloads were started or reported as downloading and have no result yet. The set
     * is created on first add and reset to null once emptied, so isPending has to tolerate null.
     * Membership decides whether a finished download lowers activeDownloads.
     */
    private Set<String> pendingDownloads;

    /**
     * Wall-clock times of the last item status change and of the last SAVED reply for the file
     * being saved. The map counts as changed while lastChangeTime is greater: a change at 5000 ms
     * after a save confirmed at 4000 ms makes hasPendingChanges true until the next SAVED arrives.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Name of the active cache file; the empty string means the active map has no name yet, which
     * setActiveFile treats as the first activation.
     */
    private String currentFilename = "";
    /**
     * Names of the files with a save or load in flight, or the empty string when none. startSaver
     * and startLoader refuse to start a second request for the same name, and the receivers clear
     * the name when the matching result arrives.
     */
    private String savingFilename;
    private String loadingFilename;
    private String pendingFilename = "";

    /**
     * Given to every map made active here. A successful delete becomes a DELETED broadcast; a
     * failure becomes an ERROR broadcast whose localized message names the target path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(final String from, final String to, boolean success) {
            if (success) {
                broadcastDeleted(from, to);
            } else {
                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, to));
            }
        }
    };

    /**
     * Attached as the status listener of the active map. It stamps lastChangeTime first, so any
     * status change makes the map count as unsaved, then publishes a STATUS_CHANGE broadcast
     * carrying the status enum name and the item key, and finally forwards to statusListener when
     * one is set.
     */
    private CacheController.CacheStatusListener cacheListener = new CacheController.CacheStatusListener() {
        @Override
        public final void onStatusChanged(@NonNull final String filename, @NonNull final CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();

            Intent statusChanged = new Intent();
            statusChanged.setAction("com.valratro.walker.offline.AudioCache.broadcast.STATUS_CHANGE");
            statusChanged.addCategory(Intent.CATEGORY_DEFAULT);
            statusChanged.putExtra("com.valratro.walker.offline.extra.STATUS", status.name());
            statusChanged.putExtra("com.valratro.walker.offline.extra.FILE", filename);
            localBroadcastManager.sendBroadcast(statusChanged);

            if (statusListener != null) {
                statusListener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Capacity passed to every AudioCacheMap this service constructs, both in onCreate and in
     * switchToFile.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Called from enqueueDownload for each download it starts. The counter is raised before
     * startForeground, and since the same notification id is reused, repeated calls keep one
     * notification, which the progress handler later updates in place.
     */
    private void startForegroundNotification(@NonNull final Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty names are ignored. A null map removes the entry instead of storing null, which
     * a ConcurrentHashMap would reject. The registry itself is created on first use.
     */
    public static void putCacheMap(@Nullable final String filename, @Nullable final AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cache != null) {
                cacheMaps.put(filename, cache);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map was registered, or when nothing is
     * stored under the name.
     */
    @Nullable
    public static AudioCacheMap getCacheMap(@Nullable final String filename) {
        return (filename != null && filename.length() > 0 && cacheMaps != null) ? cacheMaps.get(filename) : null;
    }

    /**
     * Stores true under "notfound_" plus the filename in the private AudioCacheService
     * preferences, so a file called a.cache gives the key notfound_a.cache. mergeAndDelete reads
     * the same key and skips loading any file flagged this way; apply writes the change
     * asynchronously.
     */
    private static void markNotFound(@NonNull final Context context, @Nullable final String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts AudioCacheSaver unless the name is empty, the map is null or a save of that same name
     * is already in flight. The saver intent carries only the filename, so the map is registered
     * under that name first. A save for a different name replaces savingFilename, after which
     * replies for the earlier save no longer match and AudioCacheSaverReceiver drops them.
     */
    private void startSaver(@Nullable final String filename, @Nullable final AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, cache);
            intent.putExtra("com.valratro.walker.offline.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Starts AudioCacheLoader for the name unless it is empty or already being loaded. The reply
     * arrives at AudioCacheLoaderReceiver, which clears loadingFilename on cancel, error,
     * file-not-found, or a LOADED for the still-active name.
     */
    final void startLoader(@Nullable final String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.valratro.walker.offline.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);

            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Makes the cache registered under the filename the active one. If no map is registered yet,
     * an empty one is created (or, if merge is set, the active one is kept), registered and filled
     * by a load. If merge is set, items from the previously active map are folded into the found
     * map before it replaces the active one.
     */
    private void switchToFile(@Nullable final String filename, final boolean merge) {
        AudioCacheMap cache = getCacheMap(filename);
        if (cache == null) {
            if (!merge || audioCacheMap == null) {
                audioCacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            }
            // Whether new or kept, the map is bound to cacheListener and registered under the new
            // name before the load starts, so a later switchToFile for this name, as run on
            // LOADED, finds a registered map; if a different map is registered under the name by
            // then, the active items are merged into it.
            audioCacheMap.statusListener = cacheListener;
            putCacheMap(filename, audioCacheMap);
            startLoader(filename);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = cacheListener;
            if (merge) {
                // Skips the merge when the registered map already is the active one, so a map is
                // not merged into itself.
                if (audioCacheMap != null && cache != audioCacheMap) {
                    cache.mergeFrom(audioCacheMap);
                }
            }
            audioCacheMap = cache;
        }
        // Updated last; with a null or empty name the map is neither registered nor loaded, since
        // putCacheMap and startLoader ignore such names, but the name is still stored.
        currentFilename = filename;
    }

    /**
     * Saves the active map under currentFilename only when it changed after the last confirmed
     * save. With no active name startSaver ignores the call, so an unnamed map is not saved here.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaver(currentFilename, audioCacheMap);
        }
    }

    /**
     * Broadcasts immediate status that the file is already downloaded and saved at the specified location
     *
     * @param fromUri  the url of source URI
     * @param toPath   the path of the cached location
     */
    private void broadcastAlreadyInCache(@Nullable final String fromUri, @Nullable final String toPath) {
        Intent inCache = new Intent();
        inCache.setAction("com.valratro.walker.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        inCache.addCategory(Intent.CATEGORY_DEFAULT);
        inCache.putExtra("com.valratro.walker.offline.extra.FROM_URI", fromUri);
        inCache.putExtra("com.valratro.walker.offline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(inCache);
    }

    /**
     * lastSaveTime moves only when AudioCacheSaverReceiver gets SAVED for the file being saved, so
     * a cancelled or failed save leaves the map counted as changed and the next saveIfChanged
     * tries again.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Builds the notification once and reuses it, on the audio_cache channel created in onCreate.
     * Progress updates call setContentText and setProgress on this same builder and
     * enqueueDownload resets the text to empty, so the shown text belongs to the latest update;
     * setOnlyAlertOnce keeps the frequent updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the active map under the given name whatever its change state; the SAVE_CACHE action
     * and setActiveFile decide when this is needed.
     */
    private void saveCache(@Nullable final String filename) {
        startSaver(filename, audioCacheMap);
    }

    /**
     * The set is created on first use; adding a URI already present leaves it unchanged, so a
     * download is tracked once however often it is reported.
     */
    private void addPendingDownload(@Nullable final String from) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(from);
    }

    /**
     * Broadcasts immediate status that the file is successfully downloaded to the specified location
     *
     * @param fromUri  the url of source URI
     * @param toPath   the path of cached file
     */
    final void broadcastDownloaded(@Nullable final String fromUri, @Nullable final String toPath) {
        Intent downloaded = new Intent();
        downloaded.setAction("com.valratro.walker.offline.AudioCache.broadcast.DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra("com.valratro.walker.offline.extra.FROM_URI", fromUri);
        downloaded.putExtra("com.valratro.walker.offline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(downloaded);
    }

    /**
     * Broadcasts immediate status that an error has occurred
     */
    final void broadcastError() {
        Intent error = new Intent();
        error.setAction("com.valratro.walker.offline.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // The FILE extra is sent as the empty string, so receivers of this error get no item name.
        error.putExtra("com.valratro.walker.offline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(error);
    }

    /**
     * Broadcasts immediate status that the file is successfully deleted
     *
     * @param fromUri  the url of source URI
     * @param toPath   the path of cached file
     */
    final void broadcastDeleted(@Nullable final String fromUri, @Nullable final String toPath) {
        Intent deleted = new Intent();
        deleted.setAction("com.valratro.walker.offline.AudioCache.broadcast.DELETED");
        deleted.addCategory(Intent.CATEGORY_DEFAULT);
        deleted.putExtra("com.valratro.walker.offline.extra.FROM_URI", fromUri);
        deleted.putExtra("com.valratro.walker.offline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(deleted);
    }

    /**
     * Broadcasts immediate status that an error has occurred when attempting to delete a file
     *
     * @param fromUri    the url of source URI
     * @param errMessage the explanatory message describing the failure
     */
    final void broadcastErrorMessage(@Nullable final String fromUri, @Nullable final String errMessage) {
        Intent error = new Intent();
        error.setAction("com.valratro.walker.offline.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.valratro.walker.offline.extra.ERROR_MESSAGE", errMessage);
        error.putExtra("com.valratro.walker.offline.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(error);
    }

    /**
     * Broadcasts immediate status that the specified cache has been successfully loaded
     *
     * @param filename the name of the cache being loaded
     */
    final void broadcastLoaded(@Nullable final String filename) {
        Intent loadedEvent = new Intent();
        loadedEvent.setAction("com.valratro.walker.offline.AudioCache.broadcast.LOADED");
        loadedEvent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedEvent.putExtra("com.valratro.walker.offline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(loadedEvent);
    }

    /**
     * Broadcasts immediate status that loading or saving of the specified cache has been canceled
     *
     * @param filename the name of the cache
     */
    final void broadcastCancelled(@Nullable final String filename) {
        Intent cancelled = new Intent();
        cancelled.setAction("com.valratro.walker.offline.AudioCache.broadcast.CANCELLED");
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        cancelled.putExtra("com.valratro.walker.offline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(cancelled);
    }

    /**
     * False when no download is pending, when the set is null or when from is null.
     */
    final boolean isPending(@Nullable final String from) {
        return (pendingDownloads != null && from != null && pendingDownloads.contains(from));
    }

    /**
     * Each bind returns a new binder wrapping this instance; onUnbind returns true, which asks the
     * system to call onRebind when clients bind again.
     */
    @Nullable
    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: the map's status listener, set up below, and every receiver reply send
        // their broadcasts through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From Android O a notification needs a channel, so the audio_cache channel used by
        // getNotificationBuilder is created here with low importance, no badge, lights or
        // vibration, and hidden from the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel mChannel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
        // Ensures the service starts with a map of its own rather than none or the shared
        // DEFAULT_MAP, bound to cacheListener. currentFilename is still empty, so this map stays
        // unregistered until setActiveFile gives it a name.
        if (audioCacheMap == null || audioCacheMap == AudioCacheMap.DEFAULT_MAP) {
            audioCacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        audioCacheMap.statusListener = cacheListener;

        // Each receiver is registered once, guarded by its null check, and onDestroy unregisters
        // it and sets it back to null. This filter covers the five FileDownloader results handled
        // by FileDownloaderReceiver.
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valratro.walker.offline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.valratro.walker.offline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.valratro.walker.offline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.valratro.walker.offline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.valratro.walker.offline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valratro.walker.offline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.valratro.walker.offline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.valratro.walker.offline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // Resetting the in-flight names at registration means no stale save or load blocks the
            // first request after a restart.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valratro.walker.offline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.valratro.walker.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.valratro.walker.offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.valratro.walker.offline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valratro.walker.offline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.valratro.walker.offline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.valratro.walker.offline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so no result broadcast reaches this instance while it is
        // being torn down.
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFilename was just reset, so this final save starts even if a save of the same file
        // was in flight. Its SAVED reply will not be received here, because the saver receiver is
        // already unregistered.
        saveIfChanged();

        // Detach the listeners from the cache
        if (audioCacheMap != null) {
            // The map may stay in the static registry after this instance is gone; detaching stops
            // it from calling into the destroyed service.
            audioCacheMap.statusListener = null;
            audioCacheMap.deleteListener = null;
        }
        audioCacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action: START only makes sure the service is running, SET_ITEM
        // does nothing, and each other action maps to one method. START_NOT_STICKY means the
        // system does not recreate the service by itself after killing it.
        String action = intent.getAction();
        if (action.equals("com.valratro.walker.offline.AudioCache.action.START")) {
            // Do nothing
        } else if (action.equals("com.valratro.walker.offline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.valratro.walker.offline.extra.FILENAME");
            // A missing or empty FILENAME falls back to the active name; if that is empty too,
            // saveCache gets an empty name and startSaver ignores it.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE saves even an unchanged
            // map; with it set, nothing happens unless hasPendingChanges is true.
            final boolean onlyIfChanged = intent.getBooleanExtra("com.valratro.walker.offline.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasPendingChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.valratro.walker.offline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.valratro.walker.offline.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // Same fallback as SAVE_CACHE; an empty result makes startLoader do nothing.
            startLoader(filename);
        } else if (action.equals("com.valratro.walker.offline.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.valratro.walker.offline.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.valratro.walker.offline.extra.FROM_URI");
            // OVERWRITE becomes the override argument, which only skips the already-cached
            // shortcut in enqueueDownload.
            final boolean override = intent.getBooleanExtra("com.valratro.walker.offline.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.valratro.walker.offline.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.valratro.walker.offline.extra.AUTOPLAY_INTENT");
            enqueueDownload(fromUri, override, autoplay, autoplayIntent);
        } else if (action.equals("com.valratro.walker.offline.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.valratro.walker.offline.extra.FROM_URI");
            deleteItem(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        return true;
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // The broadcast carries the cache name the download was started for; match is true
            // when that is still the active cache, and otherwise a result is applied to the active
            // map only if audioCacheMap.isDownloaded reports the URI. No null check is needed on
            // the map, because onDestroy unregisters this receiver before clearing it.
            final String filename = intent.getStringExtra("com.valratro.walker.offline.extra.AUDIO_CACHE_FILENAME");
            final boolean match = (filename != null && filename.equals(currentFilename));
            // This branch does not return, but the checks below test other actions and cannot
            // match the same one.
            if ("com.valratro.walker.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.valratro.walker.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (match || audioCacheMap.isDownloaded(fromUri)) {
                        final String toPath = intent.getStringExtra("com.valratro.walker.offline.extra.TO_PATH");
                        // Marking the item DOWNLOADING fires cacheListener, so the map counts as
                        // changed, and the URI joins pendingDownloads so isPending reports it
                        // until a result arrives.
                        audioCacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        addPendingDownload(fromUri);
                        Intent downloading = new Intent();
                        downloading.setAction("com.valratro.walker.offline.AudioCache.broadcast.DOWNLOADING");
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);
                        downloading.putExtra("com.valratro.walker.offline.extra.FROM_URI", fromUri);
                        downloading.putExtra("com.valratro.walker.offline.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloading);
                    }
                }
            }

            if ("com.valratro.walker.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.valratro.walker.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (match || audioCacheMap.isDownloaded(fromUri)) {
                        final String toPath = intent.getStringExtra("com.valratro.walker.offline.extra.TO_PATH");
                        audioCacheMap.setFlag(fromUri, true);
                        audioCacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        // When the broadcast carries AUTOPLAY, the PendingIntent under the same
                        // extra that enqueueDownload uses is sent; a CanceledException is ignored
                        // so the bookkeeping below still runs.
                        if (intent.getBooleanExtra("com.valratro.walker.offline.extra.AUTOPLAY", false)) {
                            final PendingIntent pendingIntent = intent.getParcelableExtra("com.valratro.walker.offline.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Whether this completion balances one activeDownloads increment.
                        boolean dequeued = (match || isPending(fromUri));
                        // dequeued has to be computed before the URI is removed here, since
                        // isPending reads this set. An emptied set is reset to null.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // With two downloads started the counter goes 2, then 1 after the first
                        // finishes, then 0 after the second, which saves the map if it changed and
                        // removes the foreground notification. The clamp keeps the counter at zero
                        // when more completions arrive than were counted.
                        if (dequeued) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download was started for a cache other than the active one. Unless a
                    // name, key or path is empty, AudioCacheUpdater is asked through
                    // SET_DOWNLOADED to record the key and path in that named cache, with the
                    // original extras copied over, autoplay ones included; its reply reaches
                    // AudioCacheUpdaterReceiver, which handles autoplay and the counter for it.
                    if (!match) {
                        final String toPath = intent.getStringExtra("com.valratro.walker.offline.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            // If the active map also reported the URI as downloaded, the block
                            // above has already removed it from pendingDownloads and lowered the
                            // counter, so the updater's reply finds it not pending and does not
                            // lower the counter a second time.
                            Intent saveIntent = new Intent("com.valratro.walker.offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            saveIntent.putExtras(intent.getExtras());
                            saveIntent.putExtra("com.valratro.walker.offline.extra.AUDIO_CACHE_FILENAME", filename);
                            saveIntent.putExtra("com.valratro.walker.offline.extra.KEY", fromUri);
                            saveIntent.putExtra("com.valratro.walker.offline.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
                        }
                    }
                }
                return;
            }

            if ("com.valratro.walker.offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.valratro.walker.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (match || audioCacheMap.isDownloaded(fromUri)) {
                        long progress = intent.getLongExtra("com.valratro.walker.offline.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.valratro.walker.offline.extra.TOTAL_BYTES", 0);
                        String filenameStr = "";
                        String toPath = intent.getStringExtra("com.valratro.walker.offline.extra.TO_PATH");
                        if (toPath != null) {
                            // Shows only the last path segment, looking for '/' first and '\'
                            // second: "/music/a/track.mp3" gives "track.mp3", and a path with
                            // neither separator is shown whole.
                            int separatorIndex = toPath.lastIndexOf('/');
                            if (separatorIndex < 0) {
                                separatorIndex = toPath.lastIndexOf('\\');
                            }
                            if (separatorIndex >= 0) {
                                filenameStr = toPath.substring(separatorIndex + 1);
                            } else {
                                filenameStr = toPath;
                            }
                        }
                        // Posted under the same id as the foreground notification, so the existing
                        // notification is updated in place; missing extras give 0 of 0 bytes.
                        Notification notification = getNotificationBuilder().setContentText(filenameStr).setProgress((int) total, (int) progress, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }

            if ("com.valratro.walker.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.valratro.walker.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (match || audioCacheMap.isDownloaded(fromUri)) {
                        // A cancellation records CANCELLED and settles pendingDownloads and the
                        // counter the same way as a completed download, but sends no DOWNLOADED
                        // broadcast and fires no autoplay.
                        audioCacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        boolean dequeued = (match || isPending(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (dequeued) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }

            if ("com.valratro.walker.offline.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.valratro.walker.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (match || audioCacheMap.isDownloaded(fromUri)) {
                        audioCacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        // A non-empty downloader message is forwarded as the FILE extra of an
                        // ERROR broadcast; without one, broadcastError sends an empty FILE.
                        final String error = intent.getStringExtra("com.valratro.walker.offline.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            Intent errMsg = new Intent();
                            errMsg.setAction("com.valratro.walker.offline.AudioCache.broadcast.ERROR");
                            errMsg.addCategory(Intent.CATEGORY_DEFAULT);
                            errMsg.putExtra("com.valratro.walker.offline.extra.FILE", error);
                            localBroadcastManager.sendBroadcast(errMsg);
                        } else {
                            broadcastError();
                        }
                        boolean dequeued = (match || isPending(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (dequeued) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Replies are ignored unless their filename equals savingFilename, so the result of a
            // save superseded by one for another name changes nothing.
            final String action = intent.getAction();
            if ("com.valratro.walker.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.valratro.walker.offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The arrival time is stored, so changes stamped before this reply count as
                    // saved: a change at 120 ms during a save whose reply arrives at 130 ms leaves
                    // hasPendingChanges false.
                    lastSaveTime = System.currentTimeMillis();

                    Intent savedEvent = new Intent();
                    savedEvent.setAction("com.valratro.walker.offline.AudioCache.broadcast.SAVED");
                    savedEvent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedEvent.putExtra("com.valratro.walker.offline.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedEvent);

                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
            if ("com.valratro.walker.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.valratro.walker.offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
            if ("com.valratro.walker.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.valratro.walker.offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.valratro.walker.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.valratro.walker.offline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merge = false;
                    // MERGE_AND_DELETE is set by mergeAndDelete: the loaded file is then absorbed
                    // into the active cache instead of replacing it. The loaded map, looked up by
                    // name, takes in the active map's items, becomes the active map and is
                    // registered under currentFilename, and its own file is deleted and flagged
                    // not found.
                    if (intent.getBooleanExtra("com.valratro.walker.offline.extra.MERGE_AND_DELETE", false)) {
                        // A merge request for the active name itself is ignored, as is one whose
                        // map is not found in the registry; neither broadcasts LOADED.
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap cache = getCacheMap(filename);
                            if (cache != null) {
                                cache.deleteListener = deleteListener;
                                cache.statusListener = cacheListener;
                                if (cache != audioCacheMap && audioCacheMap != null) {
                                    cache.mergeFrom(audioCacheMap);
                                }
                                audioCacheMap = cache;
                                // The merged map now stands under the active name; the loaded
                                // name's entry is removed below, so the merged map is no longer
                                // registered under it.
                                putCacheMap(currentFilename, audioCacheMap);
                                // Delete the merged cache file
                                File toDelete = getFileStreamPath(filename);
                                final String filePath = toDelete.getAbsolutePath();
                                if (toDelete.exists()) {
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean result) {
                                            // Do nothing
                                        }
                                    }).execute(filePath);
                                }
                                // Flagging the name stops later mergeAndDelete calls from loading
                                // it again, even before the delete has finished.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                merge = true;
                            }
                        }
                    }
                    if (merge) {
                        // Stamping the change time makes the merged map count as unsaved, so the
                        // next saveIfChanged writes it under the active name.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);
                    } else if (!intent.getBooleanExtra("com.valratro.walker.offline.extra.MERGE_AND_DELETE", false)
                            && filename.equals(currentFilename)) {
                        // A normal load is applied only while its name is still active:
                        // switchToFile picks up the map registered for the name and merges the
                        // current active map's items into it, unless they are the same map.
                        switchToFile(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        // Clearing loadingFilename lets a later load of the same name start again.
                        loadingFilename = "";
                    }
                }
                return;
            }
            if ("com.valratro.walker.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.valratro.walker.offline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }
            if ("com.valratro.walker.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.valratro.walker.offline.extra.FILENAME");
                // In merge mode a missing file is only flagged, so mergeAndDelete stops asking for
                // it; otherwise the in-flight load reports a plain error.
                if (intent.getBooleanExtra("com.valratro.walker.offline.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
                return;
            }
            if ("com.valratro.walker.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.valratro.walker.offline.extra.FILENAME");
                // Errors from a merge load are not reported; for a normal load only the in-flight
                // name produces an error broadcast.
                if (!intent.getBooleanExtra("com.valratro.walker.offline.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Handles replies to the SET_DOWNLOADED requests sent for downloads that finished in a
            // non-active cache. Here only pendingDownloads decides whether the counter drops,
            // since there is no active-cache match to check.
            final String action = intent.getAction();
            if ("com.valratro.walker.offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.valratro.walker.offline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    final String toPath = intent.getStringExtra("com.valratro.walker.offline.extra.PATH");
                    if (intent.getBooleanExtra("com.valratro.walker.offline.extra.AUTOPLAY", false)) {
                        final PendingIntent pendingIntent = intent.getParcelableExtra("com.valratro.walker.offline.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    boolean dequeued = isPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(fromUri, toPath);

                    if (dequeued) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.valratro.walker.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.valratro.walker.offline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // Cancelled and failed updates still settle pendingDownloads and the counter,
                    // so a download that was not recorded does not keep the service in the
                    // foreground.
                    boolean dequeued = isPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (dequeued) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.valratro.walker.offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.valratro.walker.offline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean dequeued = isPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (dequeued) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Switching between two named caches registers the outgoing map under its old name and starts
     * its save, then activates the new name without merging: going from a to b, with b not
     * registered, saves a and creates an empty map for b that the loader fills. While the active
     * name is empty, the unnamed map's items are carried into b instead. The active name itself is
     * a no-op.
     */
    @Override
    public final void setActiveFile(@Nullable final String filename) {
        if (filename.length() > 0) {
            if (audioCacheMap != null) {
                if (filename.equals(currentFilename)) {
                    // Nothing to do - already active
                    return;
                }
                if (currentFilename != null && currentFilename.length() > 0) {
                    // Register the current cache under its name and start a save of it
                    putCacheMap(currentFilename, audioCacheMap);
                    saveCache(currentFilename);
                } else {
                    switchToFile(filename, true);
                    return;
                }
            }
            switchToFile(filename, false);
        }
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The request names the active cache, and
     * FileDownloaderReceiver settles status and counter from any CANCELLED broadcast that follows.
     */
    @Override
    public final void cancelDownload(@Nullable final String fromUri) {
        if (audioCacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheStatus status = audioCacheMap.getStatus(fromUri);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent cancel = new Intent("com.valratro.walker.offline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancel.putExtra("com.valratro.walker.offline.extra.FROM_URI", fromUri);
                cancel.putExtra("com.valratro.walker.offline.extra.TIMESTAMP", System.currentTimeMillis());
                cancel.putExtra("com.valratro.walker.offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancel);
            }
        }
    }

    /**
     * Returns true when the URI is already pending, without starting anything; true when, without
     * override, the item is cached and its file exists, after marking it READY and sending
     * ALREADY_IN_CACHE; true when a download is started; and false when there is no map, the URI
     * is empty, or NetworkUtils reports offline. A cached item whose file is missing is downloaded
     * again.
     */
    @Override
    public final boolean enqueueDownload(@NonNull final String from, final boolean override, final boolean autoplay, @Nullable final PendingIntent autoplayIntent) {
        if (isPending(from)) {
            return true;
        }

        boolean queued = false;

        if (audioCacheMap != null && from != null && from.length() > 0) {
            // Check if the file is already downloaded
            if (!override && audioCacheMap.isCached(from)) {
                final String to = audioCacheMap.getFilePath(from);
                File file = new File(to);
                if (file.exists()) {
                    audioCacheMap.setStatus(from, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(from, to);
                    return true;
                }
            }

            if (NetworkUtils.isOnline()) {
                // Queueing marks the item QUEUED, creates the cache directory if needed and
                // assigns a temp path before the downloader starts.
                audioCacheMap.setStatus(from, CacheItem.CacheStatus.QUEUED);
                final File tempDir = new File(audioCacheMap.getDirectory());
                tempDir.mkdirs();
                final String temp = audioCacheMap.newTempPath(from);
                audioCacheMap.setTempPath(from, temp);

                Intent download = new Intent(this, FileDownloader.class);
                download.putExtra("com.valratro.walker.offline.extra.FROM_URI", from);
                download.putExtra("com.valratro.walker.offline.extra.TO_PATH", audioCacheMap.getFilePath(from));
                download.putExtra("com.valratro.walker.offline.extra.ACCEPT_HEADER", "audio/*");
                download.putExtra("com.valratro.walker.offline.extra.AUTOPLAY", autoplay);
                download.putExtra("com.valratro.walker.offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                download.putExtra("com.valratro.walker.offline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    download.putExtra("com.valratro.walker.offline.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                download.putExtra("com.valratro.walker.offline.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                download.putStringArrayListExtra("com.valratro.walker.offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                Notification pendingNotification = getNotificationBuilder().setContentText("").build();
                // The service enters the foreground before the downloader starts, raising
                // activeDownloads by one; the URI is then added to pendingDownloads so the
                // matching result lowers the counter again.
                startForegroundNotification(pendingNotification);
                startService(download);
                addPendingDownload(from);
                queued = true;
            }
        }

        return queued;
    }

    /**
     * Returns the empty string when no map is active, as after onDestroy.
     */
    @Nullable
    @Override
    public final String getCacheDirectory() {
        return (audioCacheMap != null) ? audioCacheMap.getDirectory() : "";
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no active map.
     */
    @NonNull
    @Override
    public final CacheItem getItem(@Nullable final String fromUri) {
        return (audioCacheMap != null) ? audioCacheMap.getItem(fromUri) : CacheItem.empty();
    }

    /**
     * Plain download request: no override, no autoplay and no autoplay intent.
     */
    @Override
    public final boolean downloadItem(@NonNull final String from) {
        return enqueueDownload(from, false, false, null);
    }

    /**
     * Needs an active map, a non-empty URI, NetworkUtils reporting online and a cached item,
     * otherwise returns false. It returns true as soon as the delete is started, before its
     * outcome is known. An existing file is removed by FileDeleter, whose callback clears the
     * flag, sets READY and broadcasts DELETED, or broadcasts an error; a missing file just gets
     * its flag cleared and READY, with no DELETED broadcast.
     */
    @Override
    public final boolean deleteItem(@Nullable final String fromUri) {
        if (audioCacheMap != null && fromUri != null && fromUri.length() > 0 && NetworkUtils.isOnline()
                && audioCacheMap.isCached(fromUri)) {
            final String filePath = audioCacheMap.getFilePath(fromUri);
            if (filePath != null && filePath.length() > 0) {
                File toDelete = new File(filePath);
                if (toDelete.exists()) {
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean result) {
                            if (result) {
                                audioCacheMap.setFlag(fromUri, false);
                                audioCacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                broadcastDeleted(fromUri, filePath);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    }).execute(filePath);
                } else {
                    audioCacheMap.setFlag(fromUri, false);
                    audioCacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The item setters delegate to the active map and do nothing when none is active; status
     * changes pass through cacheListener and so mark the map as changed.
     */
    @Override
    public final void setItemStatus(@NonNull final String from, @NonNull final CacheItem.CacheStatus status) {
        if (audioCacheMap != null) {
            audioCacheMap.setStatus(from, status);
        }
    }

    @Override
    public final void setItemFlag(@NonNull final String from, final boolean flag) {
        if (audioCacheMap != null) {
            audioCacheMap.setFlag(from, flag);
        }
    }

    @Override
    public final void setItemPriority(@NonNull final String from, final int priority) {
        if (audioCacheMap != null) {
            audioCacheMap.setPriority(from, priority);
        }
    }

    @Override
    public final void setItemPriorityStatus(@NonNull final String from, final int priority, @NonNull final CacheItem.CacheStatus status) {
        if (audioCacheMap != null) {
            audioCacheMap.setPriorityStatus(from, priority, status);
        }
    }

    /**
     * The query methods answer false or the empty string when no map is active.
     */
    @Override
    public final boolean isDownloaded(@NonNull final String from) {
        return (audioCacheMap != null) ? audioCacheMap.isDownloaded(from) : false;
    }

    @Override
    public final boolean isCached(@NonNull final String from) {
        return (audioCacheMap != null) ? audioCacheMap.isCached(from) : false;
    }

    @NonNull
    @Override
    public final String getFilePath(@NonNull final String from) {
        return (audioCacheMap != null) ? audioCacheMap.getFilePath(from) : "";
    }

    @NonNull
    @Override
    public final String getTempPath(@NonNull final String from) {
        return (audioCacheMap != null) ? audioCacheMap.getTempPath(from) : "";
    }

    /**
     * Asks AudioCacheLoader to load the named file with MERGE_AND_DELETE set, unless that file is
     * the active one or was flagged by markNotFound. loadingFilename is left unchanged, so this
     * load does not block or replace a normal one. With b active, mergeAndDelete("a") loads a,
     * whose map takes in b's items and becomes active under b; a's file is deleted and flagged, so
     * a second call for a does nothing.
     */
    @Override
    public final void mergeAndDelete(@Nullable final String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.valratro.walker.offline.extra.FILENAME", filename);
                loadIntent.putExtra("com.valratro.walker.offline.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }
}
