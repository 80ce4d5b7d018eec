package com.valratro.walker.offline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's file of that name. A name with no
 * map registered has nothing to save and gives CANCELLED.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The saver and the updater are started with startForegroundService, so they enter the
     * foreground at once, under a notification of their own: the download notification goes on
     * when they stop.
     */
    static void enterForeground(final Service service) {
        // Both the saver and the updater use this notification id on the "audio_cache" channel. A
        // service started with startForegroundService must call startForeground soon, or the
        // system stops it.
        service.startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_downloading)).setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before super queues the intent, so the service enters the
        // foreground before any work starts.
        enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.valratro.walker.offline.extra.FILENAME");
        // Only a registered map is saved. This service never reads the file.
        final AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
        String result = "CANCELLED";
        if (cache != null) {
            try {
                cache.write(this, filename);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        // The request's extras go back with the result, so the receiver can match it to its
        // FILENAME.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.valratro.walker.offline.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
