/*
 * A runnable fallback that closes dialog 3 and shows dialog 2 with only the item's title and
 * description, leaving artist, album, year and shoutcast blank.
 */
package com.mivorio.dev516441.app912874;

final class Radio252251$17 implements Runnable {
    final Radio252251 outer;
    final AudioItem item;

    Radio252251$17(Radio252251 radio252251, AudioItem ai) {
        outer = radio252251;
        item = ai;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Clearing first means no values from an earlier track remain in the dialog.
        Radio252251.clearTrackInfoState(outer);
        Radio252251.prepareTrackInfoDialog(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio252251.refreshTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
