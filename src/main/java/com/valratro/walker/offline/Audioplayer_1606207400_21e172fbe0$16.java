package com.valratro.walker.offline;

import android.media.AudioManager;

/**
 * Playback listener for one item that forwards updates to the activity and records a message on
 * audio focus loss.
 */
final class Audioplayer_1606207400_21e172fbe0$16 implements PlaybackHelper.Listener
{
	final AudioItem val$item;

	final Audioplayer_1606207400_21e172fbe0 this$0;

	Audioplayer_1606207400_21e172fbe0$16(Audioplayer_1606207400_21e172fbe0 activity, AudioItem item)
	{
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void onUpdate(UpdateType updateType)
	{
		Audioplayer_1606207400_21e172fbe0.access$3300(this$0, val$item, updateType);
	}

	@Override
	public final void onMessage(String message, int audioFocusReason)
	{
		switch (audioFocusReason)
		{
			// Other focus changes are ignored.
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			case AudioManager.AUDIOFOCUS_LOSS:
				this$0.focusLossMessage = message;
		}
	}
}
