/*
 * Fills the track info fields of a Radio252249 screen from an AudioItem alone, with artist, album,
 * genre and comment blanked, then shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev516441.app912874;

final class ShowTrackInfoRunnable implements Runnable {

    ShowTrackInfoRunnable(Radio252249 radio, AudioItem audioitem)
    {
        owner = radio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Clearing and preparing happen before the fields are set, so the values written next are
        // not overwritten by the reset.
        Radio252249.clearTrackInfoState(owner);
        Radio252249.prepareTrackInfoDialog(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackDescription = item.description;
        Radio252249.refreshTrackInfoViews(owner);
        owner.trackInfoLoaded = true;
        owner.showDialog(2);
    }

    final Radio252249 owner;
    private final AudioItem item;
}
