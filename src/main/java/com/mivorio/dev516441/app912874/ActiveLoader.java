package com.mivorio.dev516441.app912874;

/**
 * Marks a component that loads into the audio cache. StatusListener hears each change of an
 * entry's state.
 */
public interface ActiveLoader {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
