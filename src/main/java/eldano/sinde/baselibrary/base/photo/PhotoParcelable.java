/*
 * Carries a single file path through a Parcel: writeToParcel writes it, and CREATOR rebuilds the
 * object through the Parcel constructor, which reads it back.
 */
package eldano.sinde.baselibrary.base.photo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A photo handed between screens: the path of its file.
 */
public class PhotoParcelable implements Parcelable {
    public String path;

    public PhotoParcelable(String path) {
        this.path = path;
    }

    protected PhotoParcelable(Parcel in) {
        // Reads must follow writeToParcel's order, so a new field has to be added in both places
        // in the same position.
        path = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PhotoParcelable> CREATOR = new Creator<PhotoParcelable>() {
        @Override
        public PhotoParcelable createFromParcel(Parcel in) {
            return new PhotoParcelable(in);
        }

        @Override
        public PhotoParcelable[] newArray(int size) {
            return new PhotoParcelable[size];
        }
    };
}
