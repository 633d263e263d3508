/*
 * Parcelable creator for Release: unparcelling returns a fresh no-argument Release, and arrays
 * come back sized as asked.
 */
package com.elbevik.android.instant.release;

import android.os.Parcel;
import android.os.Parcelable;

final class ReleaseCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel source) {
        return new Release();
    }

    @Override
    public final Object[] newArray(int size) {
        return new Release[size];
    }
}
