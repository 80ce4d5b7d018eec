package com.valratro.walker.offline;

/**
 * Fills the track fields from the fetched info, then replaces dialog 3 with dialog 2.
 */
final class Audioplayer_1606207400_21e172fbe0$17
	implements TrackInfoCallback
{

	final Audioplayer_1606207400_21e172fbe0 this$0;
	final AudioItem val$item;

	Audioplayer_1606207400_21e172fbe0$17(Audioplayer_1606207400_21e172fbe0 activity, AudioItem item)
	{
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this$0.removeDialog(3);
		Audioplayer_1606207400_21e172fbe0.access$5300(this$0);
		this$0.trackTitle = val$item.title;

		// Without track info the artist, album and year fields are set to empty strings, so the
		// dialog never shows values left from an earlier track.
		if (info != null)
		{
			this$0.trackArtist = info.artist;
			this$0.trackAlbum = info.album;
			this$0.trackYear = info.year;
		}
		else
		{
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}

		this$0.trackComment = "";
		this$0.trackDescription = val$item.description;
		Audioplayer_1606207400_21e172fbe0.access$5100(this$0);
		// Set before showDialog(2) so the dialog is built with the fields above already filled.
		this$0.trackInfoReady = true;
		Audioplayer_1606207400_21e172fbe0.access$5500(this$0);
		this$0.showDialog(2);
	}
}
