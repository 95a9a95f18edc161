/*
 * Stand-in for Google Play services' SafeParcelReader: only its ParseException, the unchecked error thrown
 * when a parcel's layout is not the one expected; its message is the given one followed by the parcel's
 * position and size.
 */
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcel;

public class SafeParcelReader {
    private SafeParcelReader() {
    }

    public static class ParseException extends RuntimeException {
        public ParseException(String message, Parcel parcel) {
            super(message + " Parcel: pos=" + parcel.dataPosition() + " size=" + parcel.dataSize());
        }
    }
}
