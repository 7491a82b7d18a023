/*
 * Runnable that closes dialog 3, fills the track-info fields with only the item's title and
 * description while blanking artist, album, year and shoutcast, and then opens dialog 2.
 */
package com.mivorio.dev516441.app912874;

final class Radio252254$17
    implements Runnable
{

    Radio252254$17(Radio252254 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.enableInfoText();
        // Unlike Radio252254$16, the ad view is updated before showingTrackInfo is set to true.
        radio.updateAdViewVisibility();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.checkShowDescription();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio252254 radio;
    final AudioItem item;
}
