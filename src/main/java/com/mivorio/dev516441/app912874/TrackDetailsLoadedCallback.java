/*
 * Shows looked-up track details in dialog 2 after removing dialog 3. Title and description always
 * come from the track, while artist, album and year come from trackInfo, or are blank when it is
 * null. Unlike ResetTrackDialogRunnable, this prepares the dialog after the fields are filled.
 */
package com.mivorio.dev516441.app912874;

final class TrackDetailsLoadedCallback implements TrackInfoCallback {
	final Radio252260 activity;
	final AudioItem track;
	
	TrackDetailsLoadedCallback(Radio252260 activity, AudioItem track) {
		this.activity = activity;
		this.track = track;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = track.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = track.description;
		activity.fillTrackInfo();
		activity.showingTrackInfo = true;
		activity.prepareTrackDialog();
		activity.showDialog(2);
	}
}
