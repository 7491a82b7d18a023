/*
 * Shows track info for an AudioItem without any lookup: after removing dialog 3, it takes title
 * and description from the item, blanks artist, album, year and Shoutcast, sets showingTrackInfo
 * and shows dialog 2.
 */
package com.mivorio.dev516441.app912874;

final class Radio252265$17 implements Runnable {
    final Radio252265 owner;

    Radio252265$17(Radio252265 radio252265, AudioItem audioItem) {
        owner = radio252265;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio252265.access$5200(owner);
        Radio252265.access$5400(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio252265.access$5000(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final AudioItem item;
}
