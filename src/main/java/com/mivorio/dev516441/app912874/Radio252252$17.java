/*
 * Shows dialog 2 for the captured AudioItem with only its title and description, blanking artist,
 * album, year and shoutcast, after removing dialog 3 and clearing the loading state.
 */
package com.mivorio.dev516441.app912874;

final class Radio252252$17
    implements Runnable
{

    final Radio252252 this$0;
    final AudioItem val$item;

    Radio252252$17(Radio252252 radio, AudioItem item)
    {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Radio252252.dismissLoadingState(this$0);
        // Here the dialog is prepared before the fields are filled, unlike the TrackInfo callback,
        // which prepares it after refreshing the views.
        Radio252252.prepareTrackInfoDialog(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio252252.refreshTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
