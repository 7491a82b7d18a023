/*
 * Shows dialog 2 for the captured AudioItem using only its title and description, after removing
 * dialog 3.
 */
package com.mivorio.dev516441.app912874;

final class Radio252266$17
    implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Radio252266.access$5200(this$0);
        Radio252266.access$5400(this$0);
        this$0.trackTitle = item.title;
        // Every other track field is set to empty so values from a previously shown track are not
        // displayed.
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = item.description;
        Radio252266.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Radio252266$17(Radio252266 radio252266, AudioItem audioitem)
    {
        this$0 = radio252266;
        item = audioitem;
    }

    final Radio252266 this$0;
    final AudioItem item;
}
