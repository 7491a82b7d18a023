package com.mivorio.dev516441.app912874;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered with AudioCacheService under FILENAME to that file in the
 * app's files folder on its worker thread, and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From Android O onward the service is started with startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).build());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        try {
            if (cache != null) {
                cache.save(getFileStreamPath(fileName));
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.mivorio.dev516441.app912874.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev516441.app912874.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
