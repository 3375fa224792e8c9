package com.cynelor.laguamysearch;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An asset's path is relative to the playlist's folder; a remote
 * track's path is its URL.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from, named in the track types array by its word: "asset", "url"
     * (a remote file), "stream" (a live stream) or "playlist" (an .m3u that expanding replaces
     * by the tracks it lists).
     */
    public enum StreamSource {
        ASSET("asset"), URL("url"), STREAM("stream"), PLAYLIST("playlist");

        public final String word;

        StreamSource(String word) {
            this.word = word;
        }

        public boolean isLive() {
            return this == STREAM;
        }

        /**
         * The source named by a type word, ignoring case. An unknown word takes the path's
         * kind: a URL for an http(s) path, else an asset.
         */
        public static StreamSource fromWord(String word, String path) {
            for (StreamSource s : values()) {
                if (s.word.equalsIgnoreCase(word)) {
                    return s;
                }
            }
            return isRemotePath(path) ? URL : ASSET;
        }
    }

    public String title;
    public String description;
    public String path;
    public String artist;
    public String album;
    public String year;
    public StreamSource streamSource;

    public AudioItem(String title, String description, String path, StreamSource streamSource) {
        this.title = title;
        this.description = description;
        this.path = path;
        this.streamSource = streamSource;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        path = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        streamSource = StreamSource.valueOf(in.readString());
    }

    /** An item with empty texts: stands for "no item" where one must not be null. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", StreamSource.ASSET);
    }

    static boolean isRemotePath(String path) {
        if (path == null) {
            return false;
        }
        String p = path.toLowerCase();
        return p.startsWith("http://") || p.startsWith("https://");
    }

    /** True when the path is an http(s) URL. */
    public boolean isRemote() {
        return isRemotePath(path);
    }

    /** True for tracks played from the network: remote files and live streams. */
    public boolean isStreamable() {
        return streamSource == StreamSource.URL || streamSource == StreamSource.STREAM;
    }

    public boolean isAsset() {
        return streamSource == StreamSource.ASSET;
    }

    /**
     * The path trimmed and without a "file://" scheme, so two spellings of one path compare
     * equal; null gives "".
     */
    public static String normalize(String path) {
        if (path == null) {
            return "";
        }
        String p = path.trim();
        if (p.regionMatches(true, 0, "file://", 0, 7)) {
            p = p.substring(7);
        }
        return p;
    }

    /** Whether both items name the same track: their normalized paths match, ignoring case. */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return false;
        }
        return normalize(a.path).equalsIgnoreCase(normalize(b.path));
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return same(title, other.title) && same(description, other.description) && same(path, other.path)
                && same(artist, other.artist) && same(album, other.album) && same(year, other.year)
                && streamSource == other.streamSource;
    }

    @Override
    public int hashCode() {
        int h = 17;
        for (Object o : new Object[]{title, description, path, artist, album, year, streamSource}) {
            h = 31 * h + (o == null ? 0 : o.hashCode());
        }
        return h;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(path);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(streamSource.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
