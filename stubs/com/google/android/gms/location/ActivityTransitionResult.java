/*
 * Stand-in for Google Play services' ActivityTransitionResult: the transitions delivered to an app's PendingIntent,
 * oldest first. It travels as a marshalled Parcel in the byte-array extra EXTRA_ACTIVITY_TRANSITION_RESULT;
 * hasResult/extractResult read it back from a delivered Intent (as the app's receiver may also do by hand with
 * CREATOR).
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The event list is parcelled with writeTypedList, and extractResult unmarshalls the extra's bytes
 * through this CREATOR, which runs the constructor again, so events out of order throw on reading.
 * Play services writes and reads this extra in its SafeParcelable layout, so an Intent sent by the
 * real service would not parse here.
 */
public class ActivityTransitionResult implements Parcelable {
    static final String EXTRA_ACTIVITY_TRANSITION_RESULT =
            "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT";

    private final List<ActivityTransitionEvent> transitionEvents;

    public ActivityTransitionResult(List<ActivityTransitionEvent> transitionEvents) {
        if (transitionEvents == null) {
            throw new NullPointerException("transitionEvents list can't be null.");
        }
        for (int i = 1; i < transitionEvents.size(); i++) {
            if (transitionEvents.get(i).getElapsedRealTimeNanos()
                    < transitionEvents.get(i - 1).getElapsedRealTimeNanos()) {
                throw new IllegalArgumentException("Found out of order events: " + transitionEvents);
            }
        }
        this.transitionEvents = Collections.unmodifiableList(new ArrayList<>(transitionEvents));
    }

    public List<ActivityTransitionEvent> getTransitionEvents() {
        return transitionEvents;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_ACTIVITY_TRANSITION_RESULT);
    }

    public static ActivityTransitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        byte[] bytes = intent.getByteArrayExtra(EXTRA_ACTIVITY_TRANSITION_RESULT);
        if (bytes == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            return CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    /** Puts this result into an Intent as the marshalled extra a receiver reads. */
    void writeToIntent(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            writeToParcel(parcel, 0);
            intent.putExtra(EXTRA_ACTIVITY_TRANSITION_RESULT, parcel.marshall());
        } finally {
            parcel.recycle();
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ActivityTransitionResult
                && ((ActivityTransitionResult) other).transitionEvents.equals(transitionEvents);
    }

    @Override
    public int hashCode() {
        return transitionEvents.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(transitionEvents);
    }

    public static final Creator<ActivityTransitionResult> CREATOR = new Creator<ActivityTransitionResult>() {
        @Override
        public ActivityTransitionResult createFromParcel(Parcel in) {
            return new ActivityTransitionResult(in.createTypedArrayList(ActivityTransitionEvent.CREATOR));
        }

        @Override
        public ActivityTransitionResult[] newArray(int size) {
            return new ActivityTransitionResult[size];
        }
    };
}
