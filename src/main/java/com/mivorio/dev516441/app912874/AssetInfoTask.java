/*
 * Reads a track's tags from an asset's file descriptor in doInBackground and hands the resulting
 * TrackInfo, or null when reading fails, to the callback in onPostExecute.
 */
package com.mivorio.dev516441.app912874;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/** Reads the tags of an asset track from the descriptor that the caller opened. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read; any others passed are ignored.
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick out this track's bytes within the packed asset file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // The callback gets null for a descriptor the retriever can't read.
            return null;
        } finally {
            // Runs on success and failure, so this task always closes the descriptor the caller
            // opened.
            try {
                retriever.release();
                afd.close();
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
