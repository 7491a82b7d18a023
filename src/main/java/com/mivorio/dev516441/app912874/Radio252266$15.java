/*
 * Passes each resolved track, with the AudioItem captured at construction, to
 * Radio252266.access$3100.
 */
package com.mivorio.dev516441.app912874;

final class Radio252266$15
    implements TrackResolver.ResolveListener
{

    @Override
    public final void onResolved(ResolvedTrack track)
    {
        Radio252266.access$3100(this$0, item, track);
    }

    @Override
    public final void onError(String errorPage, int errorCode)
    {
        // Only error codes -3 and -1 keep the page in lastBadHtml; other codes leave the prior
        // value.
        if (errorCode == -3 || errorCode == -1)
        {
        	this$0.lastBadHtml = errorPage;
        }
    }

    Radio252266$15(Radio252266 radio252266, AudioItem audioitem)
    {
        this$0 = radio252266;
        item = audioitem;
    }

    final Radio252266 this$0;
    final AudioItem item;
}
