/*
 * A download listener bound to one radio and item. On completion it passes radio, item and result
 * to access$3100. On cancellation with reason -3 or -1 it records the URL in lastFailedUrl, and it
 * ignores any other reason.
 */
package com.mivorio.dev516441.app912874;

final class Radio252253$15 implements ShoutcastInfoDownloader.DownloadListener {
	final Radio252253 radio;
	final AudioItem item;

	Radio252253$15(Radio252253 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(ShoutcastInfo result) {
		Radio252253.access$3100(radio, item, result);
	}


	@Override
	public final void onDownloadCancelled(String sourceURL, int cancelReason) {
		switch (cancelReason) {
		case -3: 
		case -1: 
			radio.lastFailedUrl = sourceURL;
			break;
		}
	}

}
