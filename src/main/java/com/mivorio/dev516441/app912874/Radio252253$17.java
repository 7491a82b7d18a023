/*
 * Does the same as the track-info callback but without TrackInfo: artist, album, year and
 * shoutcast are always blank. It also calls access$5400 before the fields are set rather than
 * after.
 */
package com.mivorio.dev516441.app912874;

final class Radio252253$17 implements Runnable {
	final Radio252253 radio;
	final AudioItem item;

	Radio252253$17(Radio252253 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio252253.access$5200(radio);
		Radio252253.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		Radio252253.access$5000(radio);
		radio.showingTrackInfo = true;
		
		radio.showDialog(2);
	}

}
