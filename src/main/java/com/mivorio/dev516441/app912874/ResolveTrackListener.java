package com.mivorio.dev516441.app912874;

final class ResolveTrackListener implements ShoutcastResolver.DownloadListener {
	final AudioItem item;
	final Radio252264 radio;
	
	ResolveTrackListener(Radio252264 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResolved(ShoutcastInfo shoutcastInfo) {
		// hand the resolved stream info back to the activity
		radio.checkResolvedURL(item, shoutcastInfo);
	}

	@Override
	public final void onResponse(String content, int code) {
		// if we got some data keep it around in case user wants it
		if(code == -3 || code == -1) {
			radio.lastBadHtml = content;
		}
	}
}
