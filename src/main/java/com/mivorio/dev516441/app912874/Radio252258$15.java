/*
 * Callback for a track lookup: a resolved track is shown through the activity together with the
 * stored item, while errors only record HTML.
 */
package com.mivorio.dev516441.app912874;

class Radio252258$15 implements TrackResolver.ResolveListener {
  final Radio252258 activity;
  final AudioItem item;

  Radio252258$15(Radio252258 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public void onError(String html, int code) {
    // Only codes -3 and -1 keep the HTML on the activity; other error codes are dropped silently.
    if ((code == -3) || (code == -1))
      this.activity.lastBadHtml = html; 
  }
  
  @Override
  public void onResolved(ResolvedTrack resolvedTrack) {
    this.activity.showTrackInfo(this.item, resolvedTrack);
  }
}
