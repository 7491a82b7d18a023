/*
 * Shows dialog 2 using only the AudioItem's own title and description, after removing dialog 3 and
 * clearing artist, album, year and Shoutcast. The fields are set and bound before the dialog is
 * shown.
 */
package com.mivorio.dev516441.app912874;

final class TrackInfoFallbackTask2 implements Runnable {
	final Radio252263 radio;
	final AudioItem item;

	TrackInfoFallbackTask2(Radio252263 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfoState();				
		// The view is refreshed here, before the new fields are assigned below.
		radio.updateTrackInfoView();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = ""; 
		radio.trackInfoDescription = item.description;
		radio.bindTrackInfo();
		radio.showingTrackInfo = true;		
		radio.showDialog(2);
	}
}
