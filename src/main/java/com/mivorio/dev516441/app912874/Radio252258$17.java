/*
 * Shows track info for an item without lookup data: only title and description come from the item,
 * the rest are empty strings.
 */
package com.mivorio.dev516441.app912874;

class Radio252258$17 implements Runnable {
  final Radio252258 activity;
  final AudioItem item;

  Radio252258$17(Radio252258 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  @SuppressWarnings("deprecation")
  public void run() {
    this.activity.removeDialog(3);
    this.activity.clearTrackInfo();
    // Unlike the TrackInfoCallback path, prepareTrackInfoDialog runs here before the fields are
    // filled, not after populateTrackInfo.
    this.activity.prepareTrackInfoDialog();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.populateTrackInfo();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
