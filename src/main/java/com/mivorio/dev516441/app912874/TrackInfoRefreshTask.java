/*
 * Shows track info for the item without a lookup result. It closes dialog 3, clears the progress
 * state and the callback, fills title and description from the item with the other fields blank,
 * then populates the view and shows dialog 2.
 */
package com.mivorio.dev516441.app912874;

final class TrackInfoRefreshTask implements Runnable {
	final Radio252264 radio;
	final AudioItem item;
	
	TrackInfoRefreshTask(Radio252264 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfoProgress();
		radio.clearTrackInfoCallback();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.populateTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
