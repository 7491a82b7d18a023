/*
 * Resolve callback bound to one player and one audio item: a resolved track is passed on with the
 * item to the player, and a failure keeps the response text only for certain codes.
 */
package com.mivorio.dev516441.app912874;

final class Radio252256$15
implements MetadataLoadTask.ResolveListener {
    final Radio252256 radio;
    final AudioItem item;

    Radio252256$15(Radio252256 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResolved(ResolvedTrack track) {
        Radio252256.access$3100(this.radio, this.item, track);
    }

    @Override
    public final void onFailure(String response, int code) {
        // keep the response only for error codes -3 and -1
        if (code == -3 || code == -1) {
            this.radio.lastBadHtml = response;
        }
    }
}
