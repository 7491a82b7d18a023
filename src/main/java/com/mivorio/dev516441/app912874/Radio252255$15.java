/*
 * Callback that hands downloaded Shoutcast info for one audio item to the radio's showTrackInfo.
 */
package com.mivorio.dev516441.app912874;

final class Radio252255$15 implements ShoutcastInfoDownloader.DownloadListener {
    
    final Radio252255 radio;
    
    final AudioItem item;

    Radio252255$15(Radio252255 radio, AudioItem item) {
    	this.radio = radio;
    	this.item = item;
    }
    
	@Override
	public final void onDownloaded(ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String s, int errorCode) {
		// Only codes -3 and -1 overwrite lastBadHtml; any other error is dropped silently.
		if (errorCode == -3 || errorCode == -1) {
			// Keep the response for these error codes
			radio.lastBadHtml = s;
		}
	}

}
