package com.valratro.walker.offline;

import android.app.ActivityThread;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cached tracks, keyed by source URI, least recently used first. A map over its size drops
 * its least recently used item and deletes that item's file. The cached files go in the folder
 * "audio_cache" of the application's files dir; the application object comes from
 * ActivityThread.currentApplication(), as the constructor gets no Context. Every method locks the
 * map, because the saver, loader and updater read and write it on their worker threads.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String from, String to, boolean success);
    }

    public static final AudioCacheMap DEFAULT_MAP = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

    public CacheController.CacheStatusListener statusListener;
    public DeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int size, @Nullable final DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order is on, so a get or put of a key moves it to the end. The first entry is
        // then always the least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
                // This runs after every put. With size 3, adding a fourth distinct key drops the
                // eldest item. Putting a key that is already there adds nothing, so nothing is
                // dropped.
                if (size() <= size) {
                    return false;
                }
                // The file's deletion starts before the entry leaves the map.
                deleteFile(eldest.getKey(), eldest.getValue().filePath);
                return true;
            }
        };
    }

    /**
     * The result goes to the delete listener that the map has when the deletion ends. A file that
     * is not there has nothing to delete and gives no result.
     */
    private void deleteFile(final String from, final String to) {
        // Existence is checked on the caller's thread. The delete itself runs on a thread of its
        // own.
        if (new File(to).exists()) {
            new FileDeleter(success -> {
                // The listener is copied to a local, so the null check and the call see the same
                // listener.
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleteResult(from, to, success);
                }
            }).execute(to);
        }
    }

    /**
     * Callers hold the lock. Adding an unknown key can push out the least recently used item and
     * delete its file.
     */
    private CacheItem obtain(final String from) {
        CacheItem item = items.get(from);
        if (item == null) {
            item = new CacheItem();
            items.put(from, item);
        }
        return item;
    }

    /**
     * Takes in the items of other whose keys this map lacks. The items are taken over, not copied:
     * every caller leaves the other map behind.
     */
    public synchronized void mergeFrom(@NonNull final AudioCacheMap other) {
        // The other map is locked as well, so its items cannot change while they are copied.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                // Where a key is in both maps, this map's item is kept. containsKey is not an
                // access, so existing keys keep their place.
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    public synchronized boolean isDownloaded(final String from) {
        // get counts as an access, so asking about a URI makes it the most recently used.
        CacheItem item = items.get(from);
        return item != null && item.downloaded;
    }

    /**
     * Whether a file path is recorded for the URI: the file was stored once, and may be gone since.
     */
    public synchronized boolean isCached(final String from) {
        CacheItem item = items.get(from);
        return item != null && item.filePath.length() > 0;
    }

    @NonNull
    public synchronized CacheItem.CacheStatus getStatus(final String from) {
        // An unknown URI reads as READY and is not added to the map.
        return getItem(from).status;
    }

    public synchronized void setStatus(final String from, final CacheItem.CacheStatus status) {
        // The listener is called while the map is locked.
        obtain(from).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(from, status);
        }
    }

    /**
     * Marking an item downloaded records its file path; unmarking keeps it.
     */
    public synchronized void setFlag(final String from, final boolean flag) {
        CacheItem item = obtain(from);
        item.downloaded = flag;
        // A path that is already recorded is kept, even if pathFor would give another one.
        if (flag && item.filePath.length() == 0) {
            item.filePath = pathFor(from);
        }
    }

    public synchronized void setPriority(final String from, final int priority) {
        obtain(from).priority = priority;
    }

    public synchronized void setPriorityStatus(final String from, final int priority, final CacheItem.CacheStatus status) {
        obtain(from).priority = priority;
        setStatus(from, status);
    }

    /**
     * Marks the item downloaded at the path, for a map that is not the active one: no listener is
     * told, as the service reports the download itself.
     */
    final synchronized void setDownloaded(final String from, final String path) {
        CacheItem item = obtain(from);
        item.downloaded = true;
        item.filePath = path;
        item.status = CacheItem.CacheStatus.DOWNLOADED;
    }

    @NonNull
    public synchronized CacheItem getItem(final String from) {
        CacheItem item = items.get(from);
        // empty() gives a new item on each call, so changing the result never changes the map.
        return item != null ? item : CacheItem.empty();
    }

    @NonNull
    public synchronized String getFilePath(final String from) {
        CacheItem item = items.get(from);
        // For a URI with no recorded path, this is the path that setFlag would record for it
        // later.
        return item != null && item.filePath.length() > 0 ? item.filePath : pathFor(from);
    }

    /**
     * A stable name for the URI: the name-based UUID of its bytes.
     */
    private String pathFor(final String from) {
        // The same URI always gives the same name: a version 3 (MD5) UUID of its UTF-8 bytes.
        return new File(getDirectory(), UUID.nameUUIDFromBytes(from.getBytes(StandardCharsets.UTF_8)).toString()).getPath();
    }

    @NonNull
    public synchronized String getTempPath(final String from) {
        return getItem(from).tempPath;
    }

    public synchronized void setTempPath(final String from, final String temp) {
        obtain(from).tempPath = temp;
    }

    /**
     * FileDownloader writes into this same file, beside the one it downloads to.
     */
    @NonNull
    public synchronized String newTempPath(final String from) {
        return getFilePath(from) + ".tmp";
    }

    @NonNull
    public String getDirectory() {
        // This reads no map state, so it takes no lock.
        return new File(ActivityThread.currentApplication().getFilesDir(), "audio_cache").getPath();
    }

    /**
     * Writes the items, least recently used first, as a JSON array to the app's file of that name.
     * The lock is held while writing, so two services saving this map do not mix their writes.
     */
    final synchronized void write(@NonNull final Context context, @NonNull final String filename) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // The status is stored by its enum name, so renaming a CacheStatus constant makes
            // valueOf fail on files written before the rename.
            array.put(new JSONObject().put("key", entry.getKey()).put("status", item.status.name())
                    .put("downloaded", item.downloaded).put("priority", item.priority)
                    .put("filePath", item.filePath).put("tempPath", item.tempPath));
        }
        // MODE_PRIVATE replaces the file's whole content.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads the items that write stored in the app's file of that name. A missing file throws
     * FileNotFoundException.
     */
    final synchronized void read(@NonNull final Context context, @NonNull final String filename) throws IOException, JSONException {
        // The buffer is sized from the file's length. readFully throws EOFException if fewer bytes
        // arrive.
        byte[] bytes = new byte[(int) context.getFileStreamPath(filename).length()];
        try (InputStream in = context.openFileInput(filename)) {
            new DataInputStream(in).readFully(bytes);
        }
        JSONArray array = new JSONArray(new String(bytes, StandardCharsets.UTF_8));
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            // A name that CacheStatus lacks throws IllegalArgumentException, not JSONException.
            item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
            item.downloaded = object.getBoolean("downloaded");
            item.priority = object.getInt("priority");
            item.filePath = object.getString("filePath");
            item.tempPath = object.getString("tempPath");
            // Items are put in file order, oldest first, which restores the access order. The size
            // limit also applies here: from a file with more items than the size, only the last
            // ones stay, and the dropped ones' files are deleted. A repeated key keeps its last
            // item.
            items.put(object.getString("key"), item);
        }
    }
}
