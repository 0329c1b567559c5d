/*
 * Parcelable creator that rebuilds PinEntryView.SavedState from a parcel and allocates arrays of
 * it, for restoring the PIN view's saved state.
 */
package com.calsanix.quavevia.ui.authentication;

import android.os.Parcel;
import android.os.Parcelable;

final class SavedStateCreator implements Parcelable.Creator {

    public Object createFromParcel(Parcel parcel) {
        return new PinEntryView.SavedState(parcel, null);
    }

    public Object[] newArray(int size) {
        return new PinEntryView.SavedState[size];
    }
}
