/*
 * Track-info callback that removes dialog 3, fills the player's track-info fields from the result
 * (empty strings when the result is null), takes title and description from the item, clears the
 * shoutcast field, and then shows dialog 2.
 */
package com.mivorio.dev516441.app912874;

final class Radio252256$16
implements TrackInfoCallback {
    final Radio252256 radio;
    final AudioItem item;

    Radio252256$16(Radio252256 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        Radio252256.access$5200(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        if (info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio252256.access$5000(this.radio);
        // The flag is set before showDialog(2), so the dialog code already sees that track info is
        // being shown.
        this.radio.showingTrackInfo = true;
        Radio252256.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
