package com.torvalin.dangdutkoplocampursari;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Public because Parcel looks up CREATOR by reflection.
 */
public class AudioItem implements Parcelable {

    /** The names are the values of the Audio582741_track_types array. */
    enum Type {
        AUDIO, LIVE_STREAM;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Every caller of empty() gets this same object, so its fields must not be changed.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.AUDIO);

    String url;
    String title;
    String description;
    String album;
    String artist;
    String year;
    Type type;

    AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An http or https URL. */
    boolean isRemote() {
        String u = lowerUrl();
        return u.startsWith("http://") || u.startsWith("https://");
    }

    /**
     * A file bundled in the app's assets (under the playlist folder when one is set): not remote,
     * not an absolute path, not a file: or content: URI.
     */
    boolean isAsset() {
        String u = lowerUrl();
        // A null or empty URL is not an asset.
        return u.length() > 0 && !isRemote() && !u.startsWith("/")
                && !u.startsWith("file:") && !u.startsWith("content:");
    }

    /** Has a URL worth sharing. */
    boolean isShareable() {
        return isRemote();
    }

    private String lowerUrl() {
        // Locale.ROOT keeps the lowering the same on every device. Under a Turkish locale "FILE:"
        // would lower with a dotless ı and miss "file:".
        return url == null ? "" : url.toLowerCase(Locale.ROOT);
    }

    /** Both null, or both non-null with the same URL, ignoring case. */
    static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            // This is true only when both are null.
            return a == b;
        }
        // Looser than equals, which compares the URL case-sensitively along with title,
        // description and type.
        return a.url == null ? b.url == null : a.url.equalsIgnoreCase(b.url);
    }

    /** One shared empty item (url and title ""). */
    static AudioItem empty() {
        return EMPTY;
    }

    /** The last path segment without query or fragment: "a/b/c.wav?x" gives "c.wav". */
    static String getBaseName(String url) {
        if (url == null) {
            return "";
        }
        String path = url;
        int cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        return path.substring(path.lastIndexOf('/') + 1);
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
        return ObjectUtils.equal(url, other.url) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals. Album, artist and year are in neither.
        return java.util.Arrays.hashCode(new Object[] {url, title, description, type});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // CREATOR reads the fields back in this order, so the two must change together.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // A null type is written as null and read back as null.
        out.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            String type = in.readString();
            item.type = type == null ? null : Type.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
