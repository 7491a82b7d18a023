/*
 * Shows the track info dialog from just the item's title and description, with every lookup field
 * left blank.
 */
package com.mivorio.dev516441.app912874;

// Shows track info taken only from the item's own metadata
final class Radio252248$17 implements Runnable {
	final Radio252248 radio;
	final AudioItem item;
	
	Radio252248$17(Radio252248 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfoViews();
		// Unlike the lookup-result callback, clearTrackInfo runs here before the fields are set.
		radio.clearTrackInfo();
 		radio.trackInfoTitle = item.title;
 		radio.trackInfoArtist = "";
 		radio.trackInfoAlbum = "";
 		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.loadTrackInfoViews();
		radio.trackInfoShowing = true;
		radio.showDialog(2);
	}
}
