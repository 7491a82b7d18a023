/*
 * Receives the result of a StreamInfoTask download for one captured AudioItem. A result is passed
 * with the item to Radio252252.showTrackInfo; on error codes -1 or -3, the error string is stored
 * in lastFailedUrl and other codes are ignored.
 */
package com.mivorio.dev516441.app912874;

final class Radio252252$15
    implements StreamInfoTask.DownloadListener
{

    final Radio252252 this$0;
    final AudioItem val$item;

    Radio252252$15(Radio252252 radio, AudioItem item)
    {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void onSuccess(ShoutcastInfo shoutcastinfo)
    {
        Radio252252.showTrackInfo(this$0, val$item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        if (i == -3 || i == -1)
        {
            this$0.lastFailedUrl = s;
        }
    }
}
