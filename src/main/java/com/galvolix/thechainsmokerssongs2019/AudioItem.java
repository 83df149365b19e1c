/*
 * Holds one playlist track as immutable fields. The source decides how it plays (assets through
 * the asset manager, the others by uri) and whether it can be cached. For playback, matches
 * compares only fromUri, while isSameItem also requires the same source and title. Items travel in
 * intents as Parcelables, written field by field in constructor order.
 */
package com.galvolix.thechainsmokerssongs2019;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track of a playlist: an asset, a downloadable file or a live stream. */
public class AudioItem implements Parcelable {

    /** Where a track comes from, read from the track type strings "asset", "file" and "stream". */
    public enum Source {
        ASSET, FILE, STREAM;

        /** A live stream has no end and cannot be downloaded. */
        public boolean isLive() {
            return this == STREAM;
        }

        /** Unknown or missing types count as FILE for http(s) uris and ASSET otherwise. */
        static Source fromType(final String type, final String uri) {
            if ("stream".equals(type)) {
                return STREAM;
            }
            if ("file".equals(type)) {
                return FILE;
            }
            if ("asset".equals(type)) {
                return ASSET;
            }
            return isOnlineUri(uri) ? FILE : ASSET;
        }
    }

    /**
     * Album, artist and year are null here, and nulls are also written to and read from parcels as
     * null.
     */
    private static final AudioItem EMPTY = new AudioItem("", null, null, null, "", "", Source.ASSET);

    public final String title;
    public final String album;
    public final String artist;
    public final String year;
    public final String description;
    public final String fromUri;
    public final Source source;

    AudioItem(final String title, final String album, final String artist, final String year,
              final String description, final String fromUri, final Source source) {
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.year = year;
        this.description = description;
        this.fromUri = fromUri;
        this.source = source;
    }

    /** The shared item that stands for "no track"; it matches no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    static boolean isOnlineUri(final String uri) {
        // A case-sensitive prefix check; content, file and other schemes do not count as online.
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** A file item can be downloaded into the cache. */
    public boolean isDownloadable() {
        return source == Source.FILE;
    }

    /** Items played from the network: files and live streams. */
    public boolean isStream() {
        return source == Source.FILE || source == Source.STREAM;
    }

    /** True when both items play the same uri. */
    public boolean matches(final AudioItem other) {
        // TextUtils.equals treats two null uris as equal.
        return other != null && TextUtils.equals(fromUri, other.fromUri);
    }

    /** True when both are null, or both play the same uri from the same source under the same title. */
    public static boolean isSameItem(final AudioItem a, final AudioItem b) {
        if (a == b) {
            return true;
        }
        // a == b covers two nulls; a non-null a with a null b fails in matches.
        return a != null && a.matches(b) && a.source == b.source && TextUtils.equals(a.title, b.title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(title);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(fromUri);
        // The source goes by its constant name and is written last, matching the order in which
        // CREATOR reads it.
        dest.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            // Arguments are evaluated left to right, so the reads follow the write order exactly.
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), Source.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
