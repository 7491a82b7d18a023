/*
 * Fills the activity's track-info fields from a TrackInfo result and the stored item, then shows
 * dialog 2 after removing dialog 3. Title and description always come from the item; the shoutcast
 * field is always cleared.
 */
package com.mivorio.dev516441.app912874;

class Radio252258$16 implements TrackInfoCallback {
  final Radio252258 activity;
  final AudioItem item;

  Radio252258$16(Radio252258 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  @SuppressWarnings("deprecation")
  public void onTrackInfo(TrackInfo trackInfo) {
    this.activity.removeDialog(3);
    this.activity.clearTrackInfo();
    this.activity.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year set to empty strings
    // rather than left unset.
    if (trackInfo != null) {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    } else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    } 
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // populateTrackInfo runs only after every field is assigned, so it reads this item's values.
    this.activity.populateTrackInfo();
    this.activity.showingTrackInfo = true;
    this.activity.prepareTrackInfoDialog();
    this.activity.showDialog(2);
  }
}
