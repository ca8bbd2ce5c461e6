package com.privator.med_abdelmutalib;

final class Audio525827ItemInfoRunnable   implements Runnable
    {
        final Audio525827 this$0;
        final AudioItem val$a;

        Audio525827ItemInfoRunnable(Audio525827 audio525827, AudioItem audioitem)
        {
            this$0 = audio525827;
            
            val$a = audioitem;
        }

        @Override
        public final void run()
        {
            this$0.removeDialog(3);
            this$0.clearTrackInfo();
            // This fallback fills in only the item's title and description. It prepares the dialog
            // before the fields are set, while the listener path sets them first.
            this$0.prepareTrackInfoDialog();
            this$0.mTrackInfoTitle = val$a.title;
            this$0.mTrackInfoArtist = "";
            this$0.mTrackInfoAlbum = "";
            this$0.mTrackInfoYear = "";
            this$0.mTrackInfoShoutcast = "";
            this$0.mTrackInfoDescription = val$a.description;
            this$0.updateTrackInfoViews();
            this$0.mShowingTrackInfo = true;
            this$0.showDialog(2);
        }
    }
