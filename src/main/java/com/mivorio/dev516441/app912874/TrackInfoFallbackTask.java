/*
 * Runnable that shows dialog 2 using only the item's own title and description when no fuller
 * track info is used.
 */
package com.mivorio.dev516441.app912874;

final class TrackInfoFallbackTask implements Runnable {

	final Radio252257 owner;
	final AudioItem item;
		
	TrackInfoFallbackTask(Radio252257 owner, AudioItem item) {
		this.owner = owner; this.item = item;
	}

	@Override
	public final void run() {
        owner.removeDialog(3);
          owner.accessTrackInfoTabHost();
         owner.accessTabHostTrackInfo();
         owner.trackInfoTitle = item.title;
         // Artist, album, year and Shoutcast are cleared so values left from an earlier track are
         // not shown.
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
         owner.trackInfoShoutcast = "";
         owner.trackInfoDescription = item.description;

         owner.updateTrackInfoDialog();
         owner.showingTrackInfo = true;
         owner.showDialog(2);
	}

}
