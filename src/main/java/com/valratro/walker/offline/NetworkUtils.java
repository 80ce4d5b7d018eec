package com.valratro.walker.offline;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state without a Context: the ConnectivityManager comes from the application object that
 * ActivityThread.currentApplication() returns.
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    public static boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) ActivityThread.currentApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // False when there is no active network, or when the active network is not yet connected.
        return info != null && info.isConnected();
    }
}
