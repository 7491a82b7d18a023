/*
 * Once track info arrives, closes dialog 3 and clears the progress state and the callback on
 * Radio252264. It fills the track-info fields from the item and the result, using blanks when the
 * result is null, then calls populateTrackInfo and shows dialog 2.
 */
package com.mivorio.dev516441.app912874;

final class TrackInfoLoadedListener2 implements TrackInfoCallback {
	final Radio252264 radio;
	final AudioItem item;
	
	TrackInfoLoadedListener2(Radio252264 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.clearTrackInfoProgress();
		radio.trackInfoTitle = item.title;
		if(trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.populateTrackInfo();
		radio.showingTrackInfo = true;
		radio.clearTrackInfoCallback();
		radio.showDialog(2);
	}
}
