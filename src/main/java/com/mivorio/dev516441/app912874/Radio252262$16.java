/*
 * Fills the track-info fields of a Radio252262 once track details arrive, then shows the info
 * dialog. Title and description come from the audio item; artist, album and year come from the
 * result, or are set to empty strings when it is null. The dialog with id 3 is removed first, the
 * fields are reset, the Shoutcast field is cleared, and the labels are refreshed before prefs are
 * saved and dialog 2 is shown.
 */
package com.mivorio.dev516441.app912874;

final class Radio252262$16 implements TrackInfoCallback {
    final AudioItem val$audioItem;
    final Radio252262 radio;

    Radio252262$16(Radio252262 radiostation, AudioItem audioItem) {
        this.radio = radiostation;
        this.val$audioItem = audioItem;
    }

    @Override
	public final void onInfoLoaded(TrackInfo result) {
        this.radio.removeDialog(3);
        this.radio.resetTrackInfoVariables();
        this.radio.trackInfoTitle = this.val$audioItem.title;
        if (result != null) {
            this.radio.trackInfoArtist = result.artist;
            this.radio.trackInfoAlbum = result.album;
            this.radio.trackInfoYear = result.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.val$audioItem.description;
        this.radio.setTrackInfoLabels();
        this.radio.showingTrackInfo = true;
        this.radio.savePrefs();
        this.radio.showDialog(2);
    }
}
