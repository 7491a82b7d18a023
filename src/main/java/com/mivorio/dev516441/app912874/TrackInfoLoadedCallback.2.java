/*
 * Fills Radio252263's track-info fields from the item's title and description plus the artist,
 * album and year of the fetched TrackInfo. It then binds them, refreshes the view and shows dialog
 * 2 in place of dialog 3.
 */
package com.mivorio.dev516441.app912874;

final class TrackInfoLoadedCallback2 implements TrackInfoCallback {
	final Radio252263 radio;
	final AudioItem item;

	TrackInfoLoadedCallback2(Radio252263 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.resetTrackInfoState();						
		radio.trackInfoTitle = item.title;
		// A null TrackInfo still shows the dialog, with blank artist, album and year.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {			
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";		
		radio.trackInfoDescription = item.description;
		radio.bindTrackInfo();
		radio.showingTrackInfo = true;
		radio.updateTrackInfoView();
		radio.showDialog(2);
	}
}
