/*
 * Callback that fills the radio's track info fields from loaded track info and the item, then
 * shows dialog 2.
 */
package com.mivorio.dev516441.app912874;

final class Radio252255$16 implements TrackInfoCallback {
	
    final Radio252255 radio;
    
    final AudioItem item;
	
	Radio252255$16(Radio252255 radio, AudioItem item) {
    	this.radio = radio;
    	this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(final TrackInfo info) {
		// Dialog 3 shows the loading progress, dialog 2 the track info
		radio.removeDialog(3);
		Radio252255.clearTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		// A null info still shows the dialog, with empty artist, album and year instead of
		// failing.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Shoutcast text is always blank on this path.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio252255.applyTrackInfo(radio);
		radio.showingTrackInfo = true;
		Radio252255.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
	}
}
