package com.valratro.walker.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into a temporary file beside TO_PATH, then renames it to TO_PATH. Each
 * broadcast carries the extras of the request that it answers.
 */
public class FileDownloader extends IntentService {
    /**
     * A cancel carries the FROM_URI of the download it stops, so a cancel matches every queued
     * download of that URI.
     */
    private static final String ACTION_CANCEL = "com.valratro.walker.offline.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.valratro.walker.offline.FileDownloader.broadcast.";
    private static final String EXTRA = "com.valratro.walker.offline.extra.";

    /**
     * URIs whose cancel has arrived. Added on the main thread in onStartCommand and read by the
     * worker between reads; the cancel's own turn in the queue removes it, when every download
     * queued before it has run.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here because onStartCommand runs on the main thread at once. In
        // onHandleIntent it would wait in the queue behind the very download it is meant to stop.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A download of this URI that is already queued sees the mark and stops before its
            // first read. A download queued after this cancel would still run, because the
            // cancel's own turn comes first and clears the mark.
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String from = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Clearing the mark here means a later request for the same URI downloads again.
            cancelled.remove(from);
            return;
        }
        final File to = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // The file that AudioCacheMap.newTempPath names
        final File temp = new File(to.getPath() + ".tmp");
        // Without OVERWRITE, an existing file is reported as downloaded and no request is made.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && to.exists()) {
            send(intent, "DOWNLOADED");
            return;
        }
        send(intent, "DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            final int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                // Any status outside 2xx goes through the catch, which deletes the temp file and
                // sends ERROR.
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before ';' is compared, lowercased: "text/html; charset=utf-8"
            // becomes "text/html". List entries must be lowercase and carry no parameters to
            // match.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + type);
            }
            // getContentLength returns -1 when the length is unknown, which makes the check below
            // report on every read.
            final long total = connection.getContentLength();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int count;
                // The cancel is checked only between reads, so a read that blocks is stopped only
                // once it returns.
                while (!cancelled.contains(from) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    // Reported once a percent, or on every read when the length is unknown
                    if (total <= 0 || (done + count) * 100 / total != done * 100 / total) {
                        broadcastManager.sendBroadcast(result(intent, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", done + count).putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                    done += count;
                }
            }
            // The try-with-resources has closed the temp file by now, before it is deleted or
            // renamed.
            if (cancelled.contains(from)) {
                temp.delete();
                send(intent, "CANCELLED");
            } else if (temp.renameTo(to)) {
                send(intent, "DOWNLOADED");
            } else {
                // A failed rename is reported like any other I/O error, and the catch removes the
                // temp file.
                throw new IOException("Unable to rename " + temp + " to " + to);
            }
        } catch (IOException e) {
            temp.delete();
            broadcastManager.sendBroadcast(result(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent result(final Intent request, final String name) {
        // The request's extras go along so that receivers can tell which FROM_URI a broadcast
        // answers. Receiver filters must list CATEGORY_DEFAULT to match.
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(final Intent request, final String name) {
        broadcastManager.sendBroadcast(result(request, name));
    }
}
