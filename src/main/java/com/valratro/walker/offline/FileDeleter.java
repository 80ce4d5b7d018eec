package com.valratro.walker.offline;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import java.io.File;

/**
 * Deletes a file on a thread of its own and gives the result to the callback on the main thread.
 */
public class FileDeleter {
    public interface DeleteCallback {
        void onDeleted(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleter(@NonNull final DeleteCallback callback) {
        this.callback = callback;
    }

    public void execute(@NonNull final String path) {
        // The handler is bound to the main looper, so execute can be called from any thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            // delete returns false when the file is missing or cannot be removed; it does not
            // throw.
            final boolean result = new File(path).delete();
            mainHandler.post(() -> callback.onDeleted(result));
        }).start();
    }
}
