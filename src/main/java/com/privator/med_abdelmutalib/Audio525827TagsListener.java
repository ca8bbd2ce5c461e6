package com.privator.med_abdelmutalib;

final class Audio525827TagsListener
        implements MetadataListener
    {
        final Audio525827 this$0;
        final AudioItem val$a;

        Audio525827TagsListener(Audio525827 audio525827, AudioItem audioitem)
        {
            this$0 = audio525827;
           
            val$a = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            // Dialog 3 is removed before dialog 2 with the track info is shown.
            this$0.removeDialog(3);
            this$0.clearTrackInfo();
            this$0.mTrackInfoTitle = val$a.title;
            // A null trackinfo leaves the artist, album and year empty rather than null, so the
            // views that show them get no null strings.
            if (trackinfo != null)
            {
                this$0.mTrackInfoArtist = trackinfo.artist;
                this$0.mTrackInfoAlbum = trackinfo.album;
                this$0.mTrackInfoYear = trackinfo.year;
            } else
            {
                this$0.mTrackInfoArtist = "";
                this$0.mTrackInfoAlbum = "";
                this$0.mTrackInfoYear = "";
            }
            // The Shoutcast field is always cleared here, because this metadata path supplies no
            // stream info.
            this$0.mTrackInfoShoutcast = "";
            this$0.mTrackInfoDescription = val$a.description;
            this$0.updateTrackInfoViews();
            this$0.mShowingTrackInfo = true;
            this$0.prepareTrackInfoDialog();
            this$0.showDialog(2);
        }
    }
