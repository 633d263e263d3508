// Stand-in for a parcelable of the Google library that b_2 creates, which no registry serves:
// it keeps the parcel's string.
package com.google.a.a.a.a;

import android.os.Parcel;
import android.os.Parcelable;

final class a_2 implements Parcelable {
    private final String value;

    a_2(Parcel parcel) {
        value = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(value);
    }
}
