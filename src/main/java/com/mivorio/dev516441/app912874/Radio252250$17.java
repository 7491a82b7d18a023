/*
 * Shows track info for one AudioItem without fetched metadata: it removes dialog 3, calls two
 * Radio252250 helpers, takes the title and description from the item, sets artist, album, year and
 * shoutcast to empty strings, marks info as shown and opens dialog 2.
 */
package com.mivorio.dev516441.app912874;

final class Radio252250$17 implements Runnable {
    final com.mivorio.dev516441.app912874.Radio252250 this$0;
    final AudioItem val$current;

    Radio252250$17(com.mivorio.dev516441.app912874.Radio252250 radio, AudioItem audioItem) {
        this.this$0 = radio;
        this.val$current = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        com.mivorio.dev516441.app912874.Radio252250.access$5200(this.this$0);
        com.mivorio.dev516441.app912874.Radio252250.access$5400(this.this$0);
        this.this$0.trackInfoTitle = this.val$current.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$current.description;
        com.mivorio.dev516441.app912874.Radio252250.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
