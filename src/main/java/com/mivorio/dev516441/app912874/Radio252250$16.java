/*
 * Fills the track info fields of a Radio252250 for one AudioItem once metadata arrives, removing
 * dialog 3 first and showing dialog 2 last. Title and description always come from the item;
 * artist, album and year come from the TrackInfo, or become empty strings when it is null, so no
 * earlier track's values remain, and the shoutcast field is always cleared.
 */
package com.mivorio.dev516441.app912874;

final class Radio252250$16 implements TrackInfoCallback {
    final com.mivorio.dev516441.app912874.Radio252250 this$0;
    final AudioItem val$current;

    Radio252250$16(com.mivorio.dev516441.app912874.Radio252250 radio, AudioItem audioItem) {
        this.this$0 = radio;
        this.val$current = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        com.mivorio.dev516441.app912874.Radio252250.access$5200(this.this$0);
        this.this$0.trackInfoTitle = this.val$current.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$current.description;
        com.mivorio.dev516441.app912874.Radio252250.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        com.mivorio.dev516441.app912874.Radio252250.access$5400(this.this$0);
        this.this$0.showDialog(2);
    }
}
