/*
 * Removes dialog 3, clears the info fields and opens dialog 2 showing only the item's title and
 * description, with the artist, album, year and Shoutcast fields left empty.
 */
package com.mivorio.dev516441.app912874;

final class Radio252268$17 implements Runnable {
	final Radio252268 radio;
	final AudioItem item;
	Radio252268$17(Radio252268 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public void run() {
		radio.removeDialog(3);
		radio.resetInfoFields();
		radio.updateTrackInfoUi();
		radio.infoTitle = item.title;
		radio.infoArtist="";
		radio.infoAlbum="";
		radio.infoYear="";
		radio.infoShoutcast = "";
		radio.infoDescription = item.description;
		radio.refreshInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
