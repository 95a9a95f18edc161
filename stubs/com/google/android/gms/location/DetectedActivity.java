/*
 * Stand-in for Google Play services' DetectedActivity: the kinds of activity Play services recognises (the codes an
 * ActivityTransition and an ActivityTransitionEvent carry), with a detection's confidence.
 */
package com.google.android.gms.location;

public class DetectedActivity {
    public static final int IN_VEHICLE = 0;
    public static final int ON_BICYCLE = 1;
    public static final int ON_FOOT = 2;
    public static final int STILL = 3;
    public static final int UNKNOWN = 4;
    public static final int TILTING = 5;
    public static final int WALKING = 7;
    public static final int RUNNING = 8;

    private final int activityType;
    private final int confidence;

    public DetectedActivity(int activityType, int confidence) {
        this.activityType = activityType;
        this.confidence = confidence;
    }

    public int getType() {
        return activityType;
    }

    public int getConfidence() {
        return confidence;
    }
}
