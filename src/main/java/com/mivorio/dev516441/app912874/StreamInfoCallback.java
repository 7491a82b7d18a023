package com.mivorio.dev516441.app912874;

/** Receives the result of a StreamInfoTask, on the main thread. */
public interface StreamInfoCallback {
    void onStreamInfo(ShoutcastInfo info);

    /** The status page of the stream at url could not be read, so it need not be asked again. */
    void onError(String url);
}
