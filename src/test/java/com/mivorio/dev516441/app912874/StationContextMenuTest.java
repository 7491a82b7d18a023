/*
 * Runs once for each station screen in the list StationScreenTest supplies, opens the screen and
 * drives a row's context menu as a long press would. entry builds a fresh menu from the row holder
 * and looks up an item by group id and by item id, where the item id is the row position; pick
 * selects that item on the activity and then runs pending work. Tests whose work runs on other
 * threads poll with await, and dialog checks read the latest dialog through ShadowDialog. The
 * answered field carries the last permission request across allow() rounds, so each request is
 * granted once.
 */
package com.mivorio.dev516441.app912874;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Every station screen's row context menu: track info, set as ringtone, notification or alarm sound, share and the download-cache entries. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationContextMenuTest extends StationTestBase {
    /**
     * Reuses the same screen list, so both suites cover the same stations; {0} names each run
     * after its screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return StationScreenTest.screens();
    }

    public StationContextMenuTest(Class<? extends MivorioActivity> screen) {
        super(screen);
    }

    /** A row's context menu, as the list builds it on a long press. */
    static class RowMenu extends RoboMenu implements ContextMenu {
        RowMenu(Activity activity) {
            super(activity);
        }

        /**
         * Every header setter does nothing and returns this for chaining; the tests read only the
         * menu's items.
         */
        public ContextMenu setHeaderTitle(int titleRes) {
            return this;
        }

        public ContextMenu setHeaderTitle(CharSequence title) {
            return this;
        }

        public ContextMenu setHeaderIcon(int iconRes) {
            return this;
        }

        public ContextMenu setHeaderIcon(Drawable icon) {
            return this;
        }

        public ContextMenu setHeaderView(View view) {
            return this;
        }

        public void clearHeader() {
        }
    }

    /**
     * Builds a new menu on each call, so the entries reflect the row's state at that moment, for
     * example once a download ends; returns null when the row has no entry in that group, which
     * lets await poll for one to appear.
     */
    private MenuItem entry(int group, int position) {
        RowMenu menu = new RowMenu(activity);
        // The row must be laid out; for a row off screen the holder is null and the next call
        // throws.
        PlaylistAdapter.RowHolder row = (PlaylistAdapter.RowHolder) list().findViewHolderForAdapterPosition(position);
        row.onCreateContextMenu(menu, row.itemView, null);
        for (int i = 0; i < menu.size(); i++) {
            // Item ids hold the row position, so an entry in a given group is matched to its row
            // through the id.
            if (menu.getItem(i).getGroupId() == group && menu.getItem(i).getItemId() == position) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void pick(int group, int position) {
        MenuItem item = entry(group, position);
        assertNotNull("entry " + group + " on row " + position, item);
        activity.onContextItemSelected(item);
        run();
    }

    /** Waits (up to 10 s) for work on other threads that reports back through the main looper. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds of 10 ms sleep give the 10 s limit; run() after each sleep handles whatever
        // the other threads have posted.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            run();
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(done.getAsBoolean());
    }

    private TextView infoView(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog exists or the latest one is dismissed, so callers can poll without
        // catching exceptions.
        return dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(id);
    }

    private String infoTitle() {
        TextView title = infoView(R.id.title_text);
        return title == null ? null : title.getText().toString();
    }

    /** A tag as its slot shows it: alone, or under its heading in the text (254). */
    private void assertTag(String tag, int heading, int id) {
        // For tag X under heading H, the accepted text is either X alone or two line separators,
        // then H, one separator, then X.
        String shown = infoView(id).getText().toString(), eol = System.lineSeparator();
        assertTrue(shown, shown.equals(tag) || shown.equals(eol + eol + app.getString(heading) + eol + tag));
    }

    private AudioItem item(int position) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    /** Presses the yes / OK button of the dialog showing. */
    private void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Does nothing unless a support AlertDialog is showing, so callers may use it whether or
        // not a prompt came up.
        if (dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing()) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            run();
        }
    }

    private void showInfo(int position) throws InterruptedException {
        // Closes any prompt left open by an earlier step before the info entry is picked.
        confirm();
        // Robolectric prepares a managed dialog only when it creates it; Android prepares it on
        // every showDialog. Removing the info dialog (id 2 in every screen) makes it prepared again.
        activity.removeDialog(2);
        // Clearing both shadows means the wait below can only be satisfied by the dialog or toast
        // that this pick produces.
        ShadowDialog.reset();
        ShadowToast.reset();
        // Group 6 opens the track info for the row.
        pick(6, position);
        // Done once the info title starts with the row's title, or once any toast has appeared on
        // the failure path.
        await(() -> infoTitle() != null && infoTitle().startsWith(item(position).title) || ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void trackInfoShowsStreamStatusAndTagsAndSurvivesARotation() throws Exception {
        open();
        showInfo(0);
        assertTrue(infoTitle().startsWith(item(0).title));
        // Row 0's info reports its stream status as online.
        assertTrue(infoView(R.id.shoutcast_text).getText().toString().startsWith(app.getString(R.string.metadata_status_online)));

        // Keys file-descriptor sources as "asset@" plus their start offset, so metadata registered
        // for the asset matches a retriever opened on the same asset descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        Playlist station = audio.getPlaylist();
        try (AssetFileDescriptor afd = app.getAssets().openFd(station.folder + "/" + item(1).uri)) {
            DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // 261 and 266 title a file by its title tag.
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, item(1).title);
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_GENRE, "Asset Genre");
        }
        showInfo(1);
        // 263 shows the genre under the Artist heading.
        assertTag(screen == Radio252263.class ? "Asset Genre" : "Asset Artist", R.string.audio_media_artist, R.id.artist_text);

        // Keyed by the URI string with an empty header map, matching a retriever opened on that
        // URI with no headers.
        DataSource remote = DataSource.toDataSource(item(2).uri, new HashMap<String, String>());
        // Any retriever reading this source throws, which drives the failed-lookup path.
        ShadowMediaMetadataRetriever.addException(remote, new IllegalArgumentException("unreadable"));
        showInfo(2);
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue("a failed lookup says so (254 in its own words) or shows the track's own data",
                app.getString(R.string.unable_to_get_track_info).equals(toast) || item(2).title.equals(infoTitle())
                        || app.getString(R.string.error_retrieving_info_for_track, item(2).title).equals(toast));

        // Drops the exception along with all earlier metadata, so the same source now answers with
        // tags.
        ShadowMediaMetadataRetriever.reset();
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_TITLE, item(2).title);
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Album");
        showInfo(2);
        assertTag("Remote Album", R.string.audio_media_album, R.id.album_text);

        // recreate() destroys and rebuilds the activity as a configuration change does; the new
        // instance has to be taken from the controller.
        controller.recreate();
        activity = controller.get();
        run();
        // Android restores a showing managed dialog (created and prepared anew); Robolectric's
        // showDialog keeps no such record, so the test shows it as Android would.
        activity.showDialog(2);
        // The rebuilt dialog still shows the album found before the recreate.
        assertTag("Remote Album", R.string.audio_media_album, R.id.album_text);
    }

    /**
     * Last request already granted; it is compared by identity, so a request that is still
     * reported in a later round is not answered twice.
     */
    private ShadowActivity.PermissionsRequest answered;

    /** Answers the permission steps as a user who allows everything. */
    private void allow() {
        ShadowActivity shadow = shadowOf(activity);
        // Four rounds allow a chain of up to four prompts; each round confirms a showing dialog
        // and then answers whatever the app started or asked for.
        for (int step = 0; step < 4; step++) {
            confirm();
            Intent asked = shadow.getNextStartedActivity();
            // The write-settings screen is answered by setting the app-op to allowed and returning
            // RESULT_OK, as a user turning the switch on would.
            if (asked != null && Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(asked.getAction())) {
                shadowOf((android.app.AppOpsManager) app.getSystemService(android.content.Context.APP_OPS_SERVICE)).setMode(
                        android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                        android.app.AppOpsManager.MODE_ALLOWED);
                shadow.receiveResult(asked, Activity.RESULT_OK, null);
            }
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                // Grants storage before the result is delivered, so a later permission check
                // agrees with that result.
                shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[] {PackageManager.PERMISSION_GRANTED});
            }
            run();
        }
    }

    @Test
    public void setAsRingtoneNotificationOrAlarmGoesThroughThePermissionSteps() {
        open();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            // Groups 1, 2 and 3 on row 1 are paired with the ringtone, notification and alarm
            // types in turn.
            pick(i + 1, 1);
            allow();
            assertNotNull("storage permission asked for", answered);
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }
        // Group 2 on row 0 must start no service and show only the live-stream toast.
        started.clear();
        ShadowToast.reset();
        pick(2, 0);
        assertFalse(started.toString().contains("SetRingtoneService"));
        // Compares only the first 8 characters of the message formatted with an empty argument, so
        // whatever the app puts in the argument does not matter.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.unable_to_set_live_stream, "").substring(0, 8)));
    }

    @Test
    public void shareSendsTheTrack() {
        open();
        pick(4, 2);
        Intent share = shadowOf(activity).getNextStartedActivity();
        // The share may come wrapped in a chooser; the send intent is then its EXTRA_INTENT.
        if (Intent.ACTION_CHOOSER.equals(share.getAction())) {
            share = share.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(item(2).title));
    }

    @Test
    public void downloadCacheEntriesOnARemoteTrack() throws Exception {
        open();
        String uri = item(2).uri;
        // Group 12 on the remote row starts caching; the cache item stays locked while that work
        // runs.
        pick(12, 2);
        await(() -> cache.getCacheItem(uri).locked);
        // Group 14 plays this row while it is being cached.
        pick(14, 2);
        assertTrue(audio.isPlaying());
        assertSame(item(2), audio.getCurrentItem());
        // Group 18 stops playback and leaves the cache progress at 0.
        pick(18, 2);
        assertTrue(audio.isStopped());
        assertEquals(0, cache.getCacheItem(uri).progress);
        pick(19, 2);
        // After group 19 the item unlocks and the row's menu offers group 11.
        await(() -> !cache.getCacheItem(uri).locked && entry(11, 2) != null);

        pick(11, 2);
        await(() -> audio.isPlaying() && audio.getCurrentItem() == item(2));

        // Group 19 again, until group 12 is offered once more.
        pick(19, 2);
        await(() -> entry(12, 2) != null);
        // Selected without pick's run(), idling only the main looper; the recorded starts are then
        // cleared so that the check below sees only what group 13 sends.
        activity.onContextItemSelected(entry(12, 2));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearStartedServices();
        started.clear();
        pick(13, 2);
        // Group 13 must send the downloader's CANCEL action.
        assertTrue(started.toString(), started.toString().contains("FileDownloader.action.CANCEL"));
    }
}
