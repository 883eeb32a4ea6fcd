/*
 * Checks that ParcelableState survives a parcel round trip with its state map and bundle intact.
 * The input parcel is written as a map followed by a bundle, which only works if CREATOR reads
 * them in that order and writeToParcel writes them the same way.
 */
package com.evmerel.widget.state;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelableStateTest {

    @Test
    public void roundTripsThroughParcel() {
        HashMap<Integer, String> states = new HashMap<>();
        states.put(10, "active");
        states.put(31, "frozen");
        Bundle bundle = new Bundle();
        bundle.putString("color_suggested", "white_no_shadow");
        Parcel in = Parcel.obtain();
        in.writeMap(states);
        in.writeBundle(bundle);
        // Rewinds the parcel so createFromParcel reads from the start.
        in.setDataPosition(0);
        ParcelableState state = ParcelableState.CREATOR.createFromParcel(in);

        Parcel out = Parcel.obtain();
        state.writeToParcel(out, 0);
        out.setDataPosition(0);
        ParcelableState copy = ParcelableState.CREATOR.createFromParcel(out);
        // The copy is read from the output parcel, so a mismatch between writing and reading order
        // would show up here.
        assertEquals(states, copy.stateMap);
        assertEquals("white_no_shadow", copy.bundle.getString("color_suggested"));
        // Parcels from obtain are returned to the pool once both have been read.
        in.recycle();
        out.recycle();
    }
}
