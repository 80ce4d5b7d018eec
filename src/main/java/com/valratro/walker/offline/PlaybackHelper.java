package com.valratro.walker.offline;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.annotation.NonNull;

import java.io.IOException;

/**
 * Plays one file at a time with MediaPlayer while it holds the audio focus, and reports each state
 * change to the listener of the file that is playing.
 */
public class PlaybackHelper implements AudioManager.OnAudioFocusChangeListener {

    public interface Listener {
        void onUpdate(UpdateType updateType);

        void onMessage(String message, int audioFocusReason);
    }

    private final Context context;
    private final AudioManager audioManager;
    private MediaPlayer mediaPlayer;
    private Listener listener;

    public PlaybackHelper(@NonNull Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void play(@NonNull String path, @NonNull final Listener listener) {
        // Releasing first keeps a single player alive and abandons the focus held for the previous
        // file.
        release();
        this.listener = listener;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(player -> listener.onUpdate(UpdateType.COMPLETED));
        mediaPlayer.setOnErrorListener((player, what, extra) -> {
            listener.onUpdate(UpdateType.ERROR);
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener.
            return true;
        });
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
        } catch (IOException | RuntimeException e) {
            // Audio focus is never requested for a file that fails to prepare.
            listener.onUpdate(UpdateType.ERROR);
            return;
        }
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        mediaPlayer.start();
        listener.onUpdate(UpdateType.PLAYING);
    }

    /**
     * On a loss of focus the listener gets the message first, so that it is there when the pause
     * is reported.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // The audio focus loss codes are negative and the gains positive. Nothing here resumes
        // playback when focus comes back.
        if (focusChange < 0 && mediaPlayer != null && mediaPlayer.isPlaying()) {
            listener.onMessage(context.getString(R.string.audio_focus_lost), focusChange);
            mediaPlayer.pause();
            listener.onUpdate(UpdateType.PAUSED);
        }
    }

    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            // Focus is abandoned only when a player existed, which is the only case in which play
            // asked for it.
            audioManager.abandonAudioFocus(this);
        }
    }
}
