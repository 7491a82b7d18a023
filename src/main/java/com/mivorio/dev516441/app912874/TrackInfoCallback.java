package com.mivorio.dev516441.app912874;

/** Receives the tags read by AssetInfoTask or RemoteInfoTask, on the main thread. */
public interface TrackInfoCallback {
    /** info is null when the file's tags could not be read. */
    void onTrackInfo(TrackInfo info);
}
