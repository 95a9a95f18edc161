/*
 * Stand-in for Google Play services' ActivityTransitionEvent: one transition that happened (activity type,
 * entered or left, when in elapsed-realtime nanoseconds). Parcelable, as it travels inside an
 * ActivityTransitionResult.
 */
package com.google.android.gms.location;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Writes the activity type, the transition type and the time as plain values in that order, and
 * CREATOR reads them back in the same order. Play services uses its SafeParcelable layout instead,
 * so a parcel written by the real class does not read correctly here.
 */
public class ActivityTransitionEvent implements Parcelable {
    private final int activityType;
    private final int transitionType;
    private final long elapsedRealTimeNanos;

    public ActivityTransitionEvent(int activityType, int transitionType, long elapsedRealTimeNanos) {
        if (transitionType != ActivityTransition.ACTIVITY_TRANSITION_ENTER
                && transitionType != ActivityTransition.ACTIVITY_TRANSITION_EXIT) {
            throw new IllegalArgumentException("Transition type " + transitionType + " is not valid.");
        }
        this.activityType = activityType;
        this.transitionType = transitionType;
        this.elapsedRealTimeNanos = elapsedRealTimeNanos;
    }

    public int getActivityType() {
        return activityType;
    }

    public int getTransitionType() {
        return transitionType;
    }

    public long getElapsedRealTimeNanos() {
        return elapsedRealTimeNanos;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ActivityTransitionEvent)) {
            return false;
        }
        ActivityTransitionEvent event = (ActivityTransitionEvent) other;
        return event.activityType == activityType && event.transitionType == transitionType
                && event.elapsedRealTimeNanos == elapsedRealTimeNanos;
    }

    @Override
    public int hashCode() {
        return (activityType * 31 + transitionType) * 31 + Long.hashCode(elapsedRealTimeNanos);
    }

    @Override
    public String toString() {
        return "ActivityType " + activityType + " TransitionType " + transitionType
                + " ElapsedRealTimeNanos " + elapsedRealTimeNanos;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(activityType);
        dest.writeInt(transitionType);
        dest.writeLong(elapsedRealTimeNanos);
    }

    public static final Creator<ActivityTransitionEvent> CREATOR = new Creator<ActivityTransitionEvent>() {
        @Override
        public ActivityTransitionEvent createFromParcel(Parcel in) {
            return new ActivityTransitionEvent(in.readInt(), in.readInt(), in.readLong());
        }

        @Override
        public ActivityTransitionEvent[] newArray(int size) {
            return new ActivityTransitionEvent[size];
        }
    };
}
