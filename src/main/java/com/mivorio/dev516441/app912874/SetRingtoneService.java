package com.mivorio.dev516441.app912874;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the public Ringtones, Notifications or Alarms folder, adds it to the media
 * store and makes it the default sound of that type. Answers with a RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev516441.app912874.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = PREFIX + "ERROR";
        try {
            File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
            dir.mkdirs();
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            // Asset paths are resolved against the playlist folder, as the screens do.
            try (InputStream in = item.isAsset() ? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)
                    : new URL(item.uri).openStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            String path = file.getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path)));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
            // A copy set earlier under the same path is replaced.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
            Uri uri = getContentResolver().insert(table, values);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = PREFIX + "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
