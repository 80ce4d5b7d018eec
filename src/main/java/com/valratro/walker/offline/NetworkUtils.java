package com.valratro.walker.offline;

// SKELETON: to be written (issue 3)
public final class NetworkUtils {
    public static boolean isOnline() { return true; }
}
