package com.valratro.walker.offline;

/**
 * One cached track: its status, whether its file is downloaded, its priority, and the paths of its
 * file and of a download's temporary file.
 */
public class CacheItem {

    public enum CacheStatus {
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY
    }

    /**
     * A new or unknown item is READY, not downloaded, with priority 0. An empty filePath means no
     * file has been recorded.
     */
    public CacheStatus status = CacheStatus.READY;
    public boolean downloaded;
    public int priority;
    public String filePath = "";
    public String tempPath = "";

    /**
     * The item for a key that the map does not hold.
     */
    public static CacheItem empty() {
        // A new item on each call, so a caller can change it without affecting anyone else.
        return new CacheItem();
    }
}
