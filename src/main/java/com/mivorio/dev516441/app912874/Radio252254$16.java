/*
 * Track-info callback that closes dialog 3, fills the radio's track-info fields from the item and
 * the lookup result, and then opens dialog 2.
 */
package com.mivorio.dev516441.app912874;

final class Radio252254$16
    implements TrackInfoCallback
{

    Radio252254$16(Radio252254 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        radio.removeDialog(3);
        radio.enableInfoText();
        radio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year instead of leaving the values from an
        // earlier track.
        if(info != null)
        {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is cleared whether or not a result arrived.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.checkShowDescription();
        radio.showingTrackInfo = true;
        radio.updateAdViewVisibility();
        radio.showDialog(2);
    }

    final Radio252254 radio;
    final AudioItem item;
}
