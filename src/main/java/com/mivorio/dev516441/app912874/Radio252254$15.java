/*
 * Resolve listener bound to one radio and item: a resolved track is passed with that item to the
 * radio's access$3100, and certain failures keep their HTML on the radio.
 */
package com.mivorio.dev516441.app912874;

final class Radio252254$15
    implements MetadataLoadTask.ResolveListener
{

    Radio252254$15(Radio252254 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onItemLoaded(ResolvedTrack track)
    {
        Radio252254.access$3100(radio, item, track);
    }

    @Override
    public final void onItemFailed(String html, int code)
    {
        // Only codes -3 and -1 store the HTML; other failures are ignored.
        if(code == -3 || code == -1)
            radio.lastBadHtml = html;
    }

    final Radio252254 radio;
    final AudioItem item;
}
