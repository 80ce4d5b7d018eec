package com.valratro.walker.offline;

// SKELETON: to be written (issue 5)
public class PlaybackHelper {
    public interface Listener {
        void onUpdate(UpdateType updateType);

        void onMessage(String message, int audioFocusReason);
    }
}
