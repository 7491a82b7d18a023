/*
 * Receives TrackResolver download results for one AudioItem, keeping the error message for codes
 * -3 and -1 and handing a resolved track to Radio252249.showTrackInfo.
 */
package com.mivorio.dev516441.app912874;

final class TrackDownloadListener implements TrackResolver.DownloadListener {

    TrackDownloadListener(Radio252249 radio, AudioItem audioitem)
    {
        owner = radio;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Other error codes leave errorMessage as it was.
        if((i == -3 || i == -1))
            owner.errorMessage = s;
    }

    @Override
    public final void onTrackResolved(ResolvedTrack resolvedtrack)
    {
        Radio252249.showTrackInfo(owner, item, resolvedtrack);
    }

    final Radio252249 owner;
    final AudioItem item;
}
