/*
 * A plain value object for one track: its type tells playback where the uri points, and its
 * Parcelable form carries it between components. Two items are the same track when both the uri
 * and the title match, so one file listed under two titles counts as two tracks.
 */
package com.belbedex.Misharyrashidalafasy;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a Playlist. uri is the playback source and the cache key: for an ASSET the file
 * name inside assets/&lt;playlist.folder&gt;/, for a FILE an absolute path, otherwise an http(s) URL.
 * Travels in Bundles and Intents as a Parcelable.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET, FILE, REMOTE, STREAM, VIDEO;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public Type type = Type.REMOTE;
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    /** Raw date string, e.g. an RSS pubDate. */
    public String date;
    /** Seconds; 0 = unknown. */
    public int duration;

    AudioItem() {
    }

    /** An item that matches no row. */
    public static AudioItem empty() {
        return new AudioItem();
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // A null first item never matches, even when both items are null.
        return a != null && a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        // A null uri never matches, even against itself, while two null titles do match through
        // TextUtils.equals.
        return other != null && uri != null && uri.equals(other.uri)
                && TextUtils.equals(title, other.title);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isLocalFile() {
        return type == Type.FILE;
    }

    public boolean isRemote() {
        // STREAM and VIDEO are network sources too, so AudioService checks the download cache for
        // them as well.
        return type == Type.REMOTE || type == Type.STREAM || type == Type.VIDEO;
    }

    public boolean isVideo() {
        return type == Type.VIDEO;
    }

    /** Share texts show the URL only for network items, not for asset names or device paths. */
    public boolean isUrlShown() {
        return isRemote();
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
        out.writeString(date);
        out.writeInt(duration);
        // type is written last, after duration, and createFromParcel must read the fields in
        // exactly this order.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            // valueOf throws IllegalArgumentException for any name that is not a Type constant.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
