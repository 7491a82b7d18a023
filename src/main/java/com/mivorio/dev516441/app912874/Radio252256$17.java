/*
 * Shows the track-info dialog when no lookup result is available: it removes dialog 3, keeps only
 * the item's title and description, clears the other fields, and opens dialog 2.
 */
package com.mivorio.dev516441.app912874;

final class Radio252256$17
implements Runnable {
    final Radio252256 radio;
    final AudioItem item;

    Radio252256$17(Radio252256 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio252256.access$5200(this.radio);
        Radio252256.access$5400(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio252256.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
