package io.telvetix.androidlib.misc;

import android.os.Parcel;
import android.os.Parcelable;

public class NamespaceObject implements Comparable<NamespaceObject>, Parcelable {
    public String namespace;
    public String displayName;

    public NamespaceObject(String namespace, String displayName) {
        this.namespace = namespace;
        this.displayName = displayName;
        // A null display name falls back to the namespace, so toString and sorting show the
        // namespace.
        if (this.displayName == null) {
            this.displayName = this.namespace;
        }
    }

    @Override
    public String toString() {
        return this.displayName;
    }

    @Override
    public int compareTo(NamespaceObject other) {
        // Sorts by display name in case-sensitive String order, so "Zeta" comes before "alpha".
        return this.displayName.compareTo(other.displayName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order, displayName then namespace, must match the read order in the Parcel
        // constructor.
        dest.writeString(displayName);
        dest.writeString(namespace);
    }

    public static final Parcelable.Creator<NamespaceObject> CREATOR =
            new Parcelable.Creator<NamespaceObject>() {
                public NamespaceObject createFromParcel(Parcel in) {
                    return new NamespaceObject(in);
                }

                public NamespaceObject[] newArray(int size) {
                    return new NamespaceObject[size];
                }
            };

    /**
     * Reads fields directly, skipping the null fallback in the public constructor.
     */
    private NamespaceObject(Parcel in) {
        displayName = in.readString();
        namespace = in.readString();
    }
}
