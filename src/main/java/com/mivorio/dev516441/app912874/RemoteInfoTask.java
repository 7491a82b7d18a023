/*
 * Reads a track's tags on a background thread with MediaMetadataRetriever and hands the TrackInfo,
 * or null when reading failed, to the callback on the main thread.
 */
package com.mivorio.dev516441.app912874;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote file (http or https URL) or of a local file (path). */
public class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public RemoteInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Network URLs go through the overload that takes request headers, here an empty map;
            // anything else is opened as a path.
            if (uri.startsWith("http:") || uri.startsWith("https:"))
                retriever.setDataSource(uri, new HashMap<String, String>());
            else
                retriever.setDataSource(uri);
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // setDataSource reports an unreadable source with a RuntimeException such as
            // IllegalArgumentException; null then reaches the callback.
            e.printStackTrace();
            return null;
        } finally {
            // The finally runs after TrackInfo has read its tags, so the retriever is released
            // only once they are copied.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
