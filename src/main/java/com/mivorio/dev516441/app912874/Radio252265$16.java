/*
 * Track-info callback for an AudioItem: it removes dialog 3, fills artist, album and year from the
 * result or with empty strings when the result is null, takes title and description from the item,
 * clears the Shoutcast field, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev516441.app912874;

final class Radio252265$16 implements TrackInfoCallback {
    final Radio252265 owner;

    Radio252265$16(Radio252265 radio252265, AudioItem audioItem) {
        owner = radio252265;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        Radio252265.access$5200(owner);
        owner.trackInfoTitle = item.title;
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio252265.access$5000(owner);
        owner.showingTrackInfo = true;
        Radio252265.access$5400(owner);
        owner.showDialog(2);
    }

    final AudioItem item;
}
