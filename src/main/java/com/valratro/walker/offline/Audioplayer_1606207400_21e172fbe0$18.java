package com.valratro.walker.offline;

/**
 * Fallback that shows dialog 2 with only the item's own title and description and clears the other
 * fields.
 */
final class Audioplayer_1606207400_21e172fbe0$18
	implements java.lang.Runnable
{

	final Audioplayer_1606207400_21e172fbe0 this$0;
	final AudioItem val$item;

	Audioplayer_1606207400_21e172fbe0$18(Audioplayer_1606207400_21e172fbe0 activity, AudioItem item)
	{
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audioplayer_1606207400_21e172fbe0.access$5300(this$0);
		Audioplayer_1606207400_21e172fbe0.access$5500(this$0);
		this$0.trackTitle = val$item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackComment = "";
		this$0.trackDescription = val$item.description;
		Audioplayer_1606207400_21e172fbe0.access$5100(this$0);
		this$0.trackInfoReady = true;
		this$0.showDialog(2);
	}
}
