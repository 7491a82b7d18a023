package com.mivorio.dev516441.app912874;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Loads a cache file from the app's files folder into a new AudioCacheMap on its worker thread,
 * registers the map with AudioCacheService under the file's name and broadcasts LOADED, or
 * FILE_NOT_FOUND or ERROR. FILENAME and MERGE_AND_DELETE come back with each broadcast.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.FILENAME");
        File file = getFileStreamPath(fileName);
        String result = "LOADED";
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            try {
                cache.load(file);
                AudioCacheService.registerCache(fileName, cache);
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.mivorio.dev516441.app912874.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
