/*
 * Fills the activity's track info fields from the item's title and description plus the lookup's
 * artist, album and year, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev516441.app912874;

// Shows track info built from the lookup result and the item's own metadata
final class Radio252248$16 implements TrackInfoCallback {
	final Radio252248 radio;
	final AudioItem item;
	
	Radio252248$16(Radio252248 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo result) {
		radio.removeDialog(3);
        radio.clearTrackInfoViews();
 		radio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings rather than null before the
		// views load.
		if (result != null) {
	 		radio.trackInfoArtist = result.artist;
	 		radio.trackInfoAlbum = result.album;
	 		radio.trackInfoYear = result.year;
		}
		else {
	 		radio.trackInfoArtist = "";
	 		radio.trackInfoAlbum = "";
	 		radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.loadTrackInfoViews();
		radio.trackInfoShowing = true;
		// Here clearTrackInfo runs after the views are loaded from the fields.
		radio.clearTrackInfo();
		radio.showDialog(2);
	}
}
