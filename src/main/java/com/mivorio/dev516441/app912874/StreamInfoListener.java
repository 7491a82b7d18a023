/*
 * Relays the result of resolving a stream's info back to the owning Radio252257: a resolved
 * ShoutcastInfo goes to owner.M3U with the item.
 */
package com.mivorio.dev516441.app912874;

final class StreamInfoListener implements DownloadListener {

	final Radio252257 owner;
	final AudioItem item;
		
	StreamInfoListener(Radio252257 owner, AudioItem item) {
		this.owner = owner; this.item = item;
	}

	@Override
	public final void onResolved(ShoutcastInfo info) {
		owner.M3U(item, info);		
	}

	@Override
	public final void onError(String message, final int status) {
		
        // Only the messages of status -3 and -1 are kept
        if (status == -3 ||                				
                status == -1) {
        	// Any other status leaves lastBadHtml untouched, so it keeps the message of the latest
        	// -3 or -1 error.
        	owner.lastBadHtml = message;        	
        }
	}
		
}
