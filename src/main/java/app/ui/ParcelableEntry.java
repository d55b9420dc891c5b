/*
 * Carries four strings so an entry can be put in a Bundle or Intent and rebuilt on the other side
 * through CREATOR.
 */
package app.ui;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A titled entry with a description, an optional detail and an icon given by name: an iconics
 * name starting with "faw" or a drawable resource name.
 */
public class ParcelableEntry implements Parcelable {

    private final String name;
    private final String description;
    private final String detail;
    private final String icon;

    public ParcelableEntry(String name, String description, String detail, String icon) {
        this.name = name;
        this.description = description;
        this.detail = detail;
        this.icon = icon;
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them: name, description, detail,
     * icon. A change to one order must be made in the other.
     */
    protected ParcelableEntry(Parcel in) {
        name = in.readString();
        description = in.readString();
        detail = in.readString();
        icon = in.readString();
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getIcon() {
        return icon;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the entry holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(detail);
        dest.writeString(icon);
    }

    /**
     * Android looks up this public static field by name to rebuild entries, and arrays of them,
     * from a parcel.
     */
    public static final Creator<ParcelableEntry> CREATOR = new Creator<ParcelableEntry>() {
        @Override
        public ParcelableEntry createFromParcel(Parcel in) {
            return new ParcelableEntry(in);
        }

        @Override
        public ParcelableEntry[] newArray(int size) {
            return new ParcelableEntry[size];
        }
    };
}
