/*
 * Handles the two outcomes of a MetadataLoadTask download for one audio item: a resolved track is
 * passed with that item to Radio252262 to fetch details and show a dialog, and some errors record
 * their message there.
 */
package com.mivorio.dev516441.app912874;

final class Radio252262$15 implements MetadataLoadTask.DownloadListener {
    final AudioItem val$audioItem;
    final Radio252262 radio;

    Radio252262$15(Radio252262 radiostation, AudioItem audioItem) {
        this.radio = radiostation;
        this.val$audioItem = audioItem;
    }

    @Override
	public final void onTrackResolved(ShoutcastInfo result) {
        this.radio.fetchTrackInfoAndShowDialog(this.val$audioItem, result);
    }

    @Override
	public final void onError(String message, int responseCode) {
        // Only response codes -3 and -1 store the message in lastBadHtml; any other code is
        // ignored.
        if (responseCode == -3
                || responseCode == -1) {
            this.radio.lastBadHtml = message;
        }
    }
}
