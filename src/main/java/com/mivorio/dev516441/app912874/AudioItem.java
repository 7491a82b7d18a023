package com.mivorio.dev516441.app912874;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist. Items are made only by the playlist model (from the station arrays, an
 * expanded M3U list or a saved playlist file) and are not changed afterwards.
 */
public class AudioItem implements Parcelable {

    /** The track-type words of the station arrays (R.array.*_track_types), parsed case-insensitively. */
    public enum TrackType {
        /** A live stream, played by URL; never downloaded or set as a ringtone. */
        STREAM,
        /** A file under assets/ in the playlist's folder. */
        ASSET,
        /** A downloadable file at an http URL. */
        REMOTE,
        /** The http URL of an M3U list, expanded into its tracks by PlaylistBuilder.addTracks. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static TrackType parse(String word) {
            return valueOf(word.trim().toUpperCase(Locale.ROOT));
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, null, null, null, TrackType.ASSET);

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final TrackType type;

    AudioItem(String uri, String title, String description, String artist, String album, String year, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.type = type;
    }

    /** The "no track" item: it has no uri, so it is never the same as a track of a playlist. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A file at an http URL that the download cache can fetch. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    /** The uri is a network address (a remote file, a live stream or a list), so sharing it makes sense. */
    public boolean isRemote() {
        return type != TrackType.ASSET;
    }

    /** Value equality: same uri, type, title and description. */
    public boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && Objects.equals(uri, other.uri)
                && Objects.equals(title, other.title) && Objects.equals(description, other.description);
    }

    /** Null-safe isSameAs: two nulls are the same, a null and an item are not. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
