package com.mivorio.dev516441.app912874;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished after its cache file stopped being the current one: marks
 * KEY downloaded at PATH in the cache AUDIO_CACHE_FILENAME (the registered map, else the file)
 * and saves it. Broadcasts SAVED or ERROR with the request's extras, AUTOPLAY and
 * AUTOPLAY_INTENT among them.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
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
        String fileName = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.KEY");
        File file = getFileStreamPath(fileName);
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                if (file.exists()) {
                    cache.load(file);
                }
            }
            cache.setFilePath(key, intent.getStringExtra("com.mivorio.dev516441.app912874.extra.PATH"));
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            cache.save(file);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.mivorio.dev516441.app912874.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
