/*
 * Passes the parsed download result to showTrackInfo together with the item it was started for.
 */
package com.mivorio.dev516441.app912874;

// Receives the result of a track info download
final class Radio252248$15 implements DownloadTask.DownloadListener {
	final Radio252248 radio;
	final AudioItem item;
	
	Radio252248$15(Radio252248 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
    public final void onInfoReceived(ShoutcastInfo shoutcastInfo) {
    	radio.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onDownloadStatus(String html, int statusCode) {
		// Only codes -3 and -1 store the html in lastTrackInfoHtml; other codes leave the earlier
		// value.
		if ( (statusCode == -3) || (statusCode == -1) ) {
			radio.lastTrackInfoHtml = html;
		}
	}
}
