/*
 * Fills track info fields on a Radio252249 screen once track info arrives, taking title and
 * description from the AudioItem and artist, album and genre from the TrackInfo, then shows dialog
 * 2.
 */
package com.mivorio.dev516441.app912874;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{

    TrackInfoLoadedCallback(Radio252249 radio, AudioItem audioitem)
    {
        owner = radio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Radio252249.clearTrackInfoState(owner);
        owner.trackTitle = item.title;
        // A null TrackInfo still shows the dialog, with artist, album and genre blank, just as
        // ShowTrackInfoRunnable does.
        if(trackinfo != null)
        {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackGenre = trackinfo.genre;
        } else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        owner.trackComment = "";
        owner.trackDescription = item.description;
        Radio252249.refreshTrackInfoViews(owner);
        owner.trackInfoLoaded = true;
        // Here prepareTrackInfoDialog runs after the fields are filled and the views refreshed,
        // the reverse of the order in ShowTrackInfoRunnable.
        Radio252249.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }

    final Radio252249 owner;
    private final AudioItem item;
}
