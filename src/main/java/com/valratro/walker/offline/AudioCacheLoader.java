package com.valratro.walker.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's file FILENAME into a new cache map and registers the map under that name. The
 * result carries the request's extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.valratro.walker.offline.extra.FILENAME");
        // The map is registered only after a full read, so a missing or bad file leaves any map
        // already registered under FILENAME in place.
        final AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        String result = "LOADED";
        try {
            cache.read(this, filename);
            AudioCacheService.putCacheMap(filename, cache);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        // The request's extras go back with the result, so a receiver can tell which FILENAME it
        // answers.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.valratro.walker.offline.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
