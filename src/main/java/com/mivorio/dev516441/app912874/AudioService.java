package com.mivorio.dev516441.app912874;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Playback service that the station screens bind and start.
 */
public class AudioService extends Service {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
