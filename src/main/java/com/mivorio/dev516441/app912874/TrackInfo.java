package com.mivorio.dev516441.app912874;

import android.media.MediaMetadataRetriever;

/** The tags of an audio file; a missing tag is null. */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String genre;

    /** Reads the tags of the retriever's data source. */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
    }
}
