/*
 * Callback that, when track info arrives, removes dialog 3, stops the logo animation and fills the
 * activity's track-info fields from the item and the info (blanks when the info is null). It then
 * marks the info as showing, syncs the notification and opens dialog 2.
 */
package com.mivorio.dev516441.app912874;

final class Radio252261InfoListener implements TrackInfoCallback
{
	final Radio252261 radio;
	final AudioItem item;

	Radio252261InfoListener(Radio252261 pRadio, AudioItem pItem)
	{
		radio = pRadio;
		item = pItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo pInfo)
	{
		radio.removeDialog(3);
		radio.stopLogoAnimation();
		radio.trackInfoTitle = item.title;
		if (pInfo != null)
		{
			radio.trackInfoArtist = pInfo.artist;
			radio.trackInfoAlbum = pInfo.album;
			radio.trackInfoYear = pInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.toggleSettingsMenuItem();
		radio.showingTrackInfo = true;
		radio.syncNotification();
		radio.showDialog(2);
		return;
	}
}
