/*
 * A metadata resolve callback bound to one activity and one audio item. A resolved track is shown
 * through showTrackInfo, and an error with code -3 or -1 records the URL in lastFailedUrl.
 */
package com.mivorio.dev516441.app912874;

final class Radio252251$15 implements MetadataLoadTask.ResolveListener {
    final Radio252251 outer;
    final AudioItem item;

    Radio252251$15(Radio252251 radio252251, AudioItem ai) {
        outer = radio252251;
        item = ai;
    }

    @Override
    public final void onResolved(ResolvedTrack resolvedTrack) {
        Radio252251.showTrackInfo(outer, item, resolvedTrack);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Any other error code is ignored and leaves lastFailedUrl unchanged.
        if (errorCode == -3 || errorCode == -1)
            outer.lastFailedUrl = url;
    }
}
