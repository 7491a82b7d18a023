/*
 * Once info for the captured AudioItem arrives, removes dialog 3, fills the Radio252266 track
 * fields from the item and info, and shows dialog 2.
 */
package com.mivorio.dev516441.app912874;

final class Radio252266$16
    implements InfoListener
{

    @Override
    public final void onInfoLoaded(TrackInfo info)
    {
        this$0.removeDialog(3);
        Radio252266.access$5200(this$0);
        this$0.trackTitle = item.title;
        // A null info still shows the dialog, with artist, album and year set to empty so values
        // from an earlier track do not remain.
        if (info != null)
        {
        	this$0.trackArtist = info.artist;
        	this$0.trackAlbum = info.album;
        	this$0.trackYear = info.year;
        } else
        {
        	this$0.trackArtist = "";
        	this$0.trackAlbum = "";
        	this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = item.description;
        Radio252266.access$5000(this$0);
        this$0.showingTrackInfo = true;
        Radio252266.access$5400(this$0);
        this$0.showDialog(2);
    }

    Radio252266$16(Radio252266 radio252266, AudioItem audioitem)
    {
        this$0 = radio252266;
        item = audioitem;
    }

    final Radio252266 this$0;
    final AudioItem item;
}
