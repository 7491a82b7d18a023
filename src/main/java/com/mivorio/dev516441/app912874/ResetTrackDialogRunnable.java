/*
 * Shows the track-info dialog using only the track's own title and description. It removes dialog
 * 3, resets and prepares the dialog fields, blanks artist, album, year and shoutcast, and then
 * fills and shows dialog 2.
 */
package com.mivorio.dev516441.app912874;

final class ResetTrackDialogRunnable implements Runnable {
	final Radio252260 activity;
	final AudioItem track;
	
	ResetTrackDialogRunnable(Radio252260 activity, AudioItem track) {
		this.activity = activity;
		this.track = track;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.prepareTrackDialog();
		activity.trackInfoTitle = track.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = track.description;
		activity.fillTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
