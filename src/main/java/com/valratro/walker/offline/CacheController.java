/*
 * The calls that a client of the audio cache service makes once bound: the player gets this from
 * the binder's getService, points it at its cache file, asks for downloads and reads item flags
 * and file paths by URI.
 */
package com.valratro.walker.offline;

import android.app.PendingIntent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * What a bound client can ask of the audio cache.
 */
public interface CacheController {

    /**
     * AudioCacheMap.setStatus calls this with the item's URI key, not a file name.
     */
    interface CacheStatusListener {
        void onStatusChanged(@NonNull String filename, @NonNull CacheItem.CacheStatus status);
    }

    /**
     * The player calls this on connect with its cache file name.
     */
    void setActiveFile(@Nullable String filename);

    void mergeAndDelete(@Nullable String filename);

    boolean enqueueDownload(@NonNull String from, boolean override, boolean autoplay, @Nullable PendingIntent autoplayIntent);

    void cancelDownload(@Nullable String fromUri);

    boolean downloadItem(@NonNull String from);

    boolean deleteItem(@Nullable String fromUri);

    @Nullable
    String getCacheDirectory();

    @NonNull
    CacheItem getItem(@Nullable String fromUri);

    void setItemStatus(@NonNull String from, @NonNull CacheItem.CacheStatus status);

    void setItemFlag(@NonNull String from, boolean flag);

    void setItemPriority(@NonNull String from, int priority);

    void setItemPriorityStatus(@NonNull String from, int priority, @NonNull CacheItem.CacheStatus status);

    boolean isDownloaded(@NonNull String from);

    boolean isCached(@NonNull String from);

    @NonNull
    String getFilePath(@NonNull String from);

    @NonNull
    String getTempPath(@NonNull String from);
}
