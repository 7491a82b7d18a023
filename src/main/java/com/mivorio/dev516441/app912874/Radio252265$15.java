/*
 * Listener bound to an AudioItem: it stores the status string in the owner's lastBadUrl when the
 * code is -1 or -3, and hands loaded Shoutcast info, together with the item, to the owner.
 */
package com.mivorio.dev516441.app912874;

final class Radio252265$15 implements ShoutcastInfoDownloader.DownloadListener {
    final Radio252265 owner;

    Radio252265$15(Radio252265 radio252265, AudioItem audioItem) {
        owner = radio252265;
        item = audioItem;
    }

    @Override
    public final void onStatus(String s, int i) {
        if (i == -1 || i == -3)
            owner.lastBadUrl = s;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastinfo) {
        Radio252265.access$3100(owner, item, shoutcastinfo);
    }

    final AudioItem item;
}
