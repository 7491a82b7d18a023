/*
 * Passes a resolved stream's ShoutcastInfo, with its item, on to showTrackInfo. For error codes -1
 * and -3 the message is kept in lastBadHtml; other errors are dropped.
 */
package com.mivorio.dev516441.app912874;

final class TrackResolveListener implements StreamInfoTask.DownloadListener {

	final Radio252263 radio;
	final AudioItem item;

	TrackResolveListener(Radio252263 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResolved(ShoutcastInfo info) {
		radio.showTrackInfo(item, info);		
	}

	@Override
	public final void onError(String message, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			radio.lastBadHtml = message;
		}
	}
}
