package com.privator.med_abdelmutalib;

final class Audio525838$18
	implements Runnable
{

	final Audio525838 owner;
	final AudioItem item;

	Audio525838$18(Audio525838 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Same result as the metadata listener receiving null: title and description from the
		// item, other fields empty; only the call order differs.
		owner.removeDialog(3);
		Audio525838.access$5300(owner);
		Audio525838.access$5500(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		Audio525838.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
