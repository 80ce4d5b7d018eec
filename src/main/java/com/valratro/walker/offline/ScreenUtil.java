package com.valratro.walker.offline;

import android.content.Context;

// SKELETON: to be written (issue 5)
final class ScreenUtil {
    static boolean useAdaptiveColumns(Context context) { return false; }
    static int getReferenceWidth(Context context) { return 0; }
}
