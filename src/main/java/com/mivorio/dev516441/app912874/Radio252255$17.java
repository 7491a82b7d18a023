/*
 * Shows dialog 2 for an item using only its title and description, with artist, album, year and
 * Shoutcast text blank.
 */
package com.mivorio.dev516441.app912874;

final class Radio252255$17 implements Runnable {
	
    final Radio252255 radio;
    
    final AudioItem item;
	
	Radio252255$17(Radio252255 radio, AudioItem item) {
    	this.radio = radio;
    	this.item = item;
	}
	
	@Override
	public final void run() {
		// Dialog 3 shows the loading progress, dialog 2 the track info
		radio.removeDialog(3);
		Radio252255.clearTrackInfo(radio);
		// Unlike the track info callback, the dialog is prepared before the fields are filled and
		// applied.
		Radio252255.prepareTrackInfoDialog(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio252255.applyTrackInfo(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
