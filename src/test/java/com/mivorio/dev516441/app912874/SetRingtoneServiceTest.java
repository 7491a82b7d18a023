/*
 * Drives the ringtone service directly through Robolectric's intent-service controller and checks
 * what it does to the system default sounds and to the media store. setSound packs the item, the
 * asset folder and the sound type into extras named with the service's prefix, runs one
 * handleIntent, then idles the main looper so that local broadcasts reach the receiver the test
 * registers. The receiver appends each reply's action to the replies list in the order it arrives.
 * The final assertion therefore checks both the outcome and the order of all four calls.
 */
package com.mivorio.dev516441.app912874;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.database.Cursor;
import android.provider.MediaStore;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by every extra and action name the service uses; the test appends the suffix,
     * as in P + "ERROR".
     */
    private static final String P = "com.mivorio.dev516441.app912874.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in arrival order, so that broadcasts from successive setSound calls
     * can be told apart by position.
     */
    private final List<String> replies = new ArrayList<>();

    private void setSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", folder).putExtra(P + "RINGTONE_TYPE", type);
        // create() followed by handleIntent() runs the service's work on the test thread, so the
        // copy has finished when this returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // LocalBroadcastManager delivers through a main-looper handler; without this idle, the
        // replies would not yet be recorded when the test checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the whole stream into memory and closes it through try-with-resources, even if a read
     * throws.
     */
    private static byte[] read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Appends chunks of up to 8192 bytes until read stops returning a positive count,
            // which at the end of the stream is -1.
            for (int n; (n = stream.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        }
    }

    @Test
    public void anAssetTrackBecomesTheDefaultRingtoneNotificationAndAlarmSound() throws IOException {
        // Both the success action and the failure action go to one receiver, so their relative
        // order is recorded in a single list.
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // A filter matches an intent only if it has all of that intent's categories, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction());
            }
        }, filter);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.folder = "Radio252247/radio_playlist_0";
        // Builds the station's playlist from its four parallel resource arrays; the folder set
        // above is the asset subfolder its files are opened from.
        Playlist playlist = builder.fromResources(app, R.array.Radio252247_track_files, R.array.Radio252247_track_titles,
                R.array.Radio252247_track_descriptions, R.array.Radio252247_track_types).build();
        AudioItem jingle = playlist.getItem(1);

        // The three arrays are parallel: index i pairs a sound type with the media-store flag and
        // the standard directory expected for it.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        // Expected bytes, read straight from the asset that the service is meant to copy.
        byte[] asset = read(app.getAssets().open(playlist.folder + "/jingle-47.ogg"));
        for (int i = 0; i < types.length; i++) {
            setSound(jingle, playlist.folder, types[i]);
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            // The type's default URI must now serve a byte-for-byte copy of the asset.
            assertArrayEquals(asset, read(app.getContentResolver().openInputStream(uri)));
            try (Cursor row = app.getContentResolver().query(uri, null, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals("Harbour FM jingle", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
                // The stored file lands under the type's directory; for TYPE_RINGTONE that is
                // Environment.DIRECTORY_RINGTONES.
                assertTrue(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)).startsWith(folders[i]));
                for (String flag : flags) {
                    // Exactly one flag is set: for i = 1 (notification), IS_NOTIFICATION must be 1
                    // while IS_RINGTONE and IS_ALARM are 0.
                    assertEquals(flag.equals(flags[i]) ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(flag)));
                }
            }
        }

        // The folder is part of the asset path, so without it there is no file to copy.
        setSound(jingle, "", RingtoneManager.TYPE_RINGTONE);
        // Three successes and then one ERROR, in call order; any extra or missing reply from the
        // earlier calls fails here.
        assertEquals(Arrays.asList(P + "RINGTONE_SET", P + "RINGTONE_SET", P + "RINGTONE_SET", P + "ERROR"), replies);
    }
}
