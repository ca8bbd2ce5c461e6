package com.privator.med_abdelmutalib;

final class Audio525829$16
        implements InfoDownloader.Listener
{

    Audio525829$16(Audio525829 audio525829, AudioItem audioitem)
    {
        this$0 = audio525829;
        val$item = audioitem;
    }

    @Override
    public final void onInfoReceived(DownloadedInfo info)
    {
        Audio525829.access$3300(this$0, val$item, info);
    }

    @Override
    public final void onFileResult(String s, int i)
    {
        // Codes -3 and -1 keep the returned text in lastHtml. Code -2 and all other codes are
        // ignored.
        switch(i)
        {
        case -2: 
        default:
            return;

        case -3: 
        case -1: 
            this$0.lastHtml = s;
            return;
        }
    }

    final Audio525829 this$0;
    final AudioItem val$item;
}
