package com.google.a.a.a.a;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel creator for a_2. newArray returns a typed array for Parcel array reads.
 */
final class b_2 implements Parcelable.Creator {

    /**
     * Creates a custom object from the given parcel
     * 
     * @param parcel
     *            Parcel content
     * 
     * @return The created object
     */
    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new a_2(parcel);
    }

    /**
     * Create an array of custom objects
     * 
     * @param size
     *            Array size
     * 
     * @return Array of objects
     */
    @Override
    public final Object[] newArray(int size) {
        return new a_2[size];
    }
}
