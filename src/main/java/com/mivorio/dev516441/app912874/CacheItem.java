package com.mivorio.dev516441.app912874;

/**
 * One entry of an AudioCacheMap: the cached file of a track's uri, whether it is locked against
 * deletion, its cache or playback state and its saved playback position.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String fileName = "";
    public boolean locked;
    public CacheState state = CacheState.NONE;
    public int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
