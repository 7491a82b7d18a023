/*
 * Callback that removes dialog 3, fills the owner's track-info fields from the item and the
 * received TrackInfo, refreshes the dialog and then shows dialog 2.
 */
package com.mivorio.dev516441.app912874;

final class TrackInfoLoadedListener implements TrackInfoCallback {

	final Radio252257 owner;
	final AudioItem item;
		
	TrackInfoLoadedListener(Radio252257 owner, AudioItem item) {
		this.owner = owner; this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
      	owner.removeDialog(3);
      	owner.accessTrackInfoTabHost();
      	owner.trackInfoTitle = item.title;
      	if (info != null) {
          	owner.trackInfoArtist = info.artist;
          	owner.trackInfoAlbum = info.album;
          	owner.trackInfoYear = info.year;
      	} else {
      		owner.trackInfoArtist = "";
      		owner.trackInfoAlbum = "";
      		owner.trackInfoYear = "";
      	}
      	// Shoutcast is blank on both branches, even when info is present.
      	owner.trackInfoShoutcast = "";
      	owner.trackInfoDescription = item.description;

      	owner.updateTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.accessTabHostTrackInfo();		
		owner.showDialog(2);		
	}

}
