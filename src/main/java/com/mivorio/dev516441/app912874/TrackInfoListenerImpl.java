/*
 * Passes fetched shoutcast info for its track to the activity, and records the failing HTML on the
 * activity when a download fails.
 */
package com.mivorio.dev516441.app912874;

final class TrackInfoListenerImpl implements ShoutcastInfoFetcher.DownloadListener {
	final Radio252260 activity;
	final AudioItem track;
	
	TrackInfoListenerImpl(Radio252260 activity, AudioItem track) {
		this.activity = activity;
		this.track = track;
	}

	@Override
	public final void onInfoReceived(ShoutcastInfo info) {
		activity.showTrackInfo(track, info);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 store the HTML; any other code leaves lastBadHtml untouched.
		if (errorCode == -3 || errorCode == -1) {
			activity.lastBadHtml = html;
		}
	}
}
