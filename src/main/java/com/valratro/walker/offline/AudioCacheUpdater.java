package com.valratro.walker.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which is no
 * longer the active one, and saves that file. The map registered under that name is the one
 * changed; without one, the file is read (a missing file starts empty).
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action does nothing and sends no broadcast.
        if ("com.valratro.walker.offline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            final String filename = intent.getStringExtra("com.valratro.walker.offline.extra.AUDIO_CACHE_FILENAME");
            String result = "SAVED";
            try {
                // The registered map is changed when there is one, so a later save of that map
                // keeps this item.
                AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
                if (cache == null) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    try {
                        // A map read here is never registered; it lasts only for this request.
                        cache.read(this, filename);
                    } catch (FileNotFoundException e) {
                        // The file starts with this item
                    }
                }
                cache.setDownloaded(intent.getStringExtra("com.valratro.walker.offline.extra.KEY"),
                        intent.getStringExtra("com.valratro.walker.offline.extra.PATH"));
                // The whole file is rewritten from the map's current items.
                cache.write(this, filename);
            } catch (IOException | JSONException e) {
                // A failed read or write gives ERROR. A missing file does not: the write still
                // runs.
                result = "ERROR";
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.valratro.walker.offline.AudioCacheUpdater.broadcast." + result)
                    .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
        }
    }
}
