/*
 * Shows track info for an audio item without looking up extra details. It removes dialog 3, resets
 * and saves the track-info state, and then fills only the item's title and description, leaving
 * artist, album, year and Shoutcast empty. The labels are refreshed and dialog 2 is shown.
 */
package com.mivorio.dev516441.app912874;

final class Radio252262$17 implements Runnable {
    final AudioItem val$audioItem;
    final Radio252262 radio;

    Radio252262$17(Radio252262 radiostation, AudioItem audioItem) {
        this.radio = radiostation;
        this.val$audioItem = audioItem;
    }

    @Override
	public final void run() {
        this.radio.removeDialog(3);
        this.radio.resetTrackInfoVariables();
        this.radio.savePrefs();
        this.radio.trackInfoTitle = this.val$audioItem.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.val$audioItem.description;
        this.radio.setTrackInfoLabels();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
