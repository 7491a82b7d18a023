/*
 * A track-info callback that removes dialog 3 and fills the radio's track-info fields. The title
 * and description come from the item; artist, album and year come from trackInfo, or are blanked
 * when it is null. It clears the shoutcast field, sets showingTrackInfo, runs the radio helpers
 * and shows dialog 2.
 */
package com.mivorio.dev516441.app912874;

final class Radio252253$16 implements TrackInfoCallback {
	final Radio252253 radio;
	final AudioItem item;

	Radio252253$16(Radio252253 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio252253.access$5200(radio);
		radio.trackInfoTitle = item.title;
		// Both branches assign the fields, so values from an earlier item never carry over.
		if (trackInfo != null) {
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
		Radio252253.access$5000(radio);
		radio.showingTrackInfo = true;

		Radio252253.access$5400(radio);
		radio.showDialog(2);
		
	}

}
