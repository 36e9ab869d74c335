/*
 * Describes one playable track and where its audio comes from, and carries it between components
 * as a Parcelable. The Type picks the source, and the predicates map each type to a behavior:
 * download, asset playback or sharing the URL. Two items count as the same when type, url and
 * title match; artist, album and year are ignored.
 */
package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The type comes from the playlist's track types array and says where
 * the audio lives.
 */
public class AudioItem implements Parcelable {

    /**
     * The words used in the *_track_types arrays.
     */
    public enum Type {
        // A file under the playlist's asset folder
        ASSET("asset"),
        // A file on the web that may be downloaded into the cache
        URL("url"),
        // A live stream, played as it arrives
        STREAM("stream"),
        // A podcast feed, replaced by its episodes when the playlist is expanded
        FEED("feed");

        /**
         * The lowercase word used in the arrays, matched by fromWord.
         */
        final String word;

        Type(String word) {
            this.word = word;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        // Unknown words count as web files.
        static Type fromWord(String word) {
            for (Type type : values()) {
                if (type.word.equalsIgnoreCase(word)) {
                    return type;
                }
            }
            return URL;
        }
    }

    /**
     * Empty title, description and URL, with type URL.
     */
    private static final AudioItem NONE = new AudioItem("", "", "", Type.URL);

    public String title;
    public String description;
    public String url;
    public String artist;
    public String album;
    public String year;
    public Type type;

    /**
     * Artist, album and year start as null and are filled in later by callers.
     */
    public AudioItem(String title, String description, String url, Type type) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.type = type;
    }

    // The item that stands for "nothing is playing"; it is the same as no real track.
    public static AudioItem none() {
        // The same shared instance is returned every time, so callers must not change its public
        // fields.
        return NONE;
    }

    public boolean isDownloadable() {
        return type == Type.URL;
    }

    public boolean isLocalAsset() {
        return type == Type.ASSET;
    }

    // Web tracks and streams can be reached by others, so a share names their URL.
    public boolean shareIncludesUrl() {
        return type == Type.URL || type == Type.STREAM;
    }

    public boolean isSameAs(AudioItem other) {
        // Null URLs or titles count as equal to each other.
        return other != null && type == other.type && equal(url, other.url) && equal(title, other.title);
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // Two nulls count as the same item; a null and a non-null never match.
        return a == b || (a != null && a.isSameAs(b));
    }

    static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order of the writes must match the reads in createFromParcel exactly.
        out.writeString(title);
        out.writeString(description);
        out.writeString(url);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type is written by its enum name, not its word, and must not be null.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The constructor needs a type, so URL fills in until the real type is read last.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.URL);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf takes the enum name written above, e.g. "STREAM".
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
