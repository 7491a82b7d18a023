/*
 * A track info callback that closes dialog 3, resets the outer activity's track info fields, and
 * refills them from the item and the returned info before showing dialog 2.
 */
package com.mivorio.dev516441.app912874;

final class Radio252251$16 implements TrackInfoCallback {
    final Radio252251 outer;
    final AudioItem item;

    Radio252251$16(Radio252251 radio252251, AudioItem ai) {
        outer = radio252251;
        item = ai;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Radio252251.clearTrackInfoState(outer);
        outer.trackInfoTitle = item.title;
        // A null result blanks artist, album and year rather than keeping older values. The title
        // and description always come from the item.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio252251.refreshTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        // Here the dialog is prepared after the fields are filled in; Radio252251$17 prepares it
        // before setting them.
        Radio252251.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
