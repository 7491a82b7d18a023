/*
 * Runnable that shows track info using only the item's title and description, with artist, album,
 * year and shoutcast left blank. Unlike the info listener, it syncs the notification before
 * setting showingTrackInfo, then opens dialog 2.
 */
package com.mivorio.dev516441.app912874;

final class Radio252261ShowInfoRunnable implements Runnable
{
	final Radio252261 radio;
	final AudioItem item;

	Radio252261ShowInfoRunnable(Radio252261 pRadio, AudioItem pItem)
	{
		radio = pRadio;
		item = pItem;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.stopLogoAnimation();
		radio.syncNotification();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.toggleSettingsMenuItem();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
