package com.valratro.walker.offline;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a long toast.
 */
final class Audioplayer_1606207400_21e172fbe0$19
	implements java.lang.Runnable
{

	final Audioplayer_1606207400_21e172fbe0 this$0;

	Audioplayer_1606207400_21e172fbe0$19(Audioplayer_1606207400_21e172fbe0 activity)
	{
		this$0 = activity;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
