/*
 * Receives the outcome of resolving one AudioItem for a Radio252250: a resolved track is handed,
 * with the item captured at construction, to the Radio252250 static helper access$3100, and a
 * resolve error may record the failing URL on that same Radio252250.
 */
package com.mivorio.dev516441.app912874;

final class Radio252250$15 implements TrackResolver.ResolveListener {
    final com.mivorio.dev516441.app912874.Radio252250 this$0;
    final AudioItem val$current;

    Radio252250$15(com.mivorio.dev516441.app912874.Radio252250 radio, AudioItem audioItem) {
        this.this$0 = radio;
        this.val$current = audioItem;
    }

    @Override
    public final void onResolved(ResolvedTrack track) {
        com.mivorio.dev516441.app912874.Radio252250.access$3100(this.this$0, this.val$current, track);
    }

    // Remembers the URL only for error codes -3 and -1
    @Override
    public final void onResolveError(String url, int code) {
        if (code == -3 || code == -1) {
            this.this$0.lastFailedUrl = url;
        }
    }
}
