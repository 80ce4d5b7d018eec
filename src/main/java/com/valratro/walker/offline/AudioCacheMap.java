package com.valratro.walker.offline;

// SKELETON: to be written (issue 3)
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String from, String to, boolean success);
    }

    public static final AudioCacheMap DEFAULT_MAP = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

    public CacheController.CacheStatusListener statusListener;
    public DeleteListener deleteListener;

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public void mergeFrom(AudioCacheMap other) {}
    public boolean isDownloaded(String from) { return false; }
    public boolean isCached(String from) { return false; }
    public CacheItem.CacheStatus getStatus(String from) { return null; }
    public void setStatus(String from, CacheItem.CacheStatus status) {}
    public void setFlag(String from, boolean flag) {}
    public void setPriority(String from, int priority) {}
    public void setPriorityStatus(String from, int priority, CacheItem.CacheStatus status) {}
    public CacheItem getItem(String from) { return CacheItem.empty(); }
    public String getFilePath(String from) { return ""; }
    public String getTempPath(String from) { return ""; }
    public void setTempPath(String from, String temp) {}
    public String newTempPath(String from) { return ""; }
    public String getDirectory() { return ""; }
}
