/*
 * Handles the stream-info download for one item: a successful download passes the result to
 * showTrackInfo, error codes -3 and -1 store the response in lastBadHtml, and other errors are
 * ignored.
 */
package com.mivorio.dev516441.app912874;

final class Radio252268$15 implements StreamInfoTask.DownloadListener {
	final Radio252268 radio;
	final AudioItem item;
	Radio252268$15(Radio252268 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
					@Override
					public void onInfoDownloaded(ShoutcastInfo result) {
						radio.showTrackInfo(item, result);
					}

					@Override
					public void onDownloadError(String response, int errorCode) {
						if (errorCode == -3 ||
							errorCode == -1) {
							radio.lastBadHtml = response;
						}
					}

}
