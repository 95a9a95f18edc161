/*
 * Stand-in for Google Play services' ResolvableApiException: a failed call the user can fix through the status's
 * resolution PendingIntent, started for a result from an activity.
 */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public class ResolvableApiException extends ApiException {
    public ResolvableApiException(Status status) {
        super(status);
    }

    public PendingIntent getResolution() {
        return mStatus.getResolution();
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (mStatus.hasResolution()) {
            activity.startIntentSenderForResult(mStatus.getResolution().getIntentSender(), requestCode, null, 0, 0, 0);
        }
    }
}
