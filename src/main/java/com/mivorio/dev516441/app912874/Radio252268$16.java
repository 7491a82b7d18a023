/*
 * Fills the activity's track-info fields from a lookup result for one item, then removes dialog 3
 * and shows dialog 2.
 */
package com.mivorio.dev516441.app912874;

final class Radio252268$16 implements TrackInfoCallback {
	final Radio252268 radio;
	final AudioItem item;
	
	Radio252268$16(Radio252268 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(TrackInfo result) {
		radio.removeDialog(3);
		radio.resetInfoFields();
		radio.infoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank; the title
		// and description always come from the item.
		if (result != null) {
			radio.infoArtist = result.artist;
			radio.infoAlbum = result.album;
			radio.infoYear = result.year;					
		} else {
			radio.infoArtist="";
			radio.infoAlbum="";
			radio.infoYear="";
		}
		radio.infoShoutcast = "";
		radio.infoDescription = item.description;
		radio.refreshInfoViews();
		radio.showingTrackInfo = true;
		radio.updateTrackInfoUi();	
		radio.showDialog(2);
	}

}
