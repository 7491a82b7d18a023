/*
 * Fills the track-info fields of a Radio252252 from a TrackInfo result, then shows dialog 2 after
 * removing dialog 3 and clearing the loading state. Title and description always come from the
 * captured AudioItem; a null result blanks artist, album and year, and the shoutcast field is
 * always cleared.
 */
package com.mivorio.dev516441.app912874;

final class Radio252252$16
    implements TrackInfoCallback
{

    final Radio252252 this$0;
    final AudioItem val$item;

    Radio252252$16(Radio252252 radio, AudioItem item)
    {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Radio252252.dismissLoadingState(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio252252.refreshTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        // The dialog is prepared after the fields are set and the views refreshed, just before
        // dialog 2 is shown.
        Radio252252.prepareTrackInfoDialog(this$0);
        this$0.showDialog(2);
    }
}
