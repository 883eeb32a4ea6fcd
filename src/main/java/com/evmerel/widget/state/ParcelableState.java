/*
 * Carries an Integer-to-String map together with a Bundle across a Parcel. CREATOR rebuilds
 * instances through the Parcel constructor, which reads fields in the same order writeToParcel
 * writes them.
 */
package com.evmerel.widget.state;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public final class ParcelableState implements Parcelable {

    public static final Creator<ParcelableState> CREATOR = new Creator<ParcelableState>() {
        @Override
        public final ParcelableState createFromParcel(Parcel parcel) {
            return new ParcelableState(parcel);
        }

        @Override
        public final ParcelableState[] newArray(int size) {
            return new ParcelableState[size];
        }
    };
    public HashMap<Integer, String> stateMap;
    public Bundle bundle;

    /**
     * Reads map then bundle; this must match writeToParcel's order, or each field would be read
     * from the other's data.
     */
    public ParcelableState(Parcel parcel) {
        this.stateMap = parcel.readHashMap(HashMap.class.getClassLoader());
        this.bundle = parcel.readBundle(Bundle.class.getClassLoader());
    }

    @Override
    public final int describeContents() {
        // Zero declares no special contents such as file descriptors.
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeMap(this.stateMap);
        parcel.writeBundle(this.bundle);
    }
}
