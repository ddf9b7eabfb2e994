/*
 * A track as the player uses it: public fields filled by the playlist code, and a type string that
 * decides how AudioService opens the uri. Identity is by uri and title rather than by object.
 * Parcelable support lets items travel in intents; the parcel layout is the order of
 * writeToParcel, which createFromParcel reads back in the same order.
 */
package com.mivorio.dev453956.app1042916;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The type is the track type from the module's track_types array
 * ("remote", "live", "asset", "file" or "resource"; feed episodes are "remote").
 */
public class AudioItem implements Parcelable
{
    static final String TYPE_REMOTE = "remote";
    static final String TYPE_LIVE = "live";
    static final String TYPE_ASSET = "asset";
    static final String TYPE_FILE = "file";
    static final String TYPE_RESOURCE = "resource";

    /**
     * All fields are null. A null uri makes isSameTrack false from this item and against any item,
     * while its fields can still be read without a null check.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String artist;
    public String album;
    public String description;
    /** The publication date as the feed writes it (RSS pubDate). */
    public String pubDate;
    /** Where the audio is: an address, a file path, an asset name or a resource name. Also the cache key. */
    public String uri;
    public String type;
    /** In seconds; 0 when unknown. */
    public int duration;

    public AudioItem()
    {
    }

    AudioItem(String title, String description, String uri, String type)
    {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /** A placeholder that is never the same track as a real item. */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    /** Like isSameTrack, but either item may be null; two nulls match. */
    public static boolean matches(AudioItem a, AudioItem b)
    {
        // Worked cases: matches(null, null) is true through a == b. matches(empty(), empty()) is
        // also true because both are the same object, even though empty().isSameTrack(empty()) is
        // false.
        return (a == b) || ((a != null) && a.isSameTrack(b));
    }

    /** The same location and title. An item without a location is the same track as none. */
    public boolean isSameTrack(AudioItem other)
    {
        // Artist, description, type and duration do not count. TextUtils.equals treats two null
        // titles as equal, so two items with uri x and no title are the same track.
        return (other != null) && (uri != null) && uri.equals(other.uri) && TextUtils.equals(title, other.title);
    }

    public boolean isRemote()
    {
        // Live streams count as remote too. Comparisons are case-sensitive, and a null type
        // matches none of the type tests.
        return TYPE_REMOTE.equals(type) || TYPE_LIVE.equals(type);
    }

    public boolean isLiveStream()
    {
        return TYPE_LIVE.equals(type);
    }

    public boolean isLocalFile()
    {
        return TYPE_FILE.equals(type);
    }

    public boolean isAsset()
    {
        return TYPE_ASSET.equals(type);
    }

    public boolean isResource()
    {
        return TYPE_RESOURCE.equals(type);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The write order is the parcel format; createFromParcel must read the same fields in the
        // same order.
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(description);
        out.writeString(pubDate);
        out.writeString(uri);
        out.writeString(type);
        out.writeInt(duration);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // Only the title comes through the constructor. The description, uri and type passed
            // as null there are overwritten by the reads that follow.
            AudioItem item = new AudioItem(in.readString(), null, null, null);
            item.artist = in.readString();
            item.album = in.readString();
            item.description = in.readString();
            item.pubDate = in.readString();
            item.uri = in.readString();
            item.type = in.readString();
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
