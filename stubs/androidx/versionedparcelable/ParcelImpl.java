/*
 * Stand-in for androidx.versionedparcelable's ParcelImpl: a Parcelable wrapper that carries a VersionedParcelable
 * through a Bundle or Parcel. The wrapped object is written with Parcel.writeValue, so it must itself be Parcelable
 * or Serializable.
 */
package androidx.versionedparcelable;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelImpl implements Parcelable {
    private final VersionedParcelable parcel;

    public ParcelImpl(VersionedParcelable parcel) {
        this.parcel = parcel;
    }

    protected ParcelImpl(Parcel in) {
        this.parcel = (VersionedParcelable) in.readValue(ParcelImpl.class.getClassLoader());
    }

    @SuppressWarnings("unchecked")
    public <T extends VersionedParcelable> T getVersionedParcel() {
        return (T) parcel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(parcel);
    }

    public static final Creator<ParcelImpl> CREATOR = new Creator<ParcelImpl>() {
        @Override
        public ParcelImpl createFromParcel(Parcel in) {
            return new ParcelImpl(in);
        }

        @Override
        public ParcelImpl[] newArray(int size) {
            return new ParcelImpl[size];
        }
    };
}
