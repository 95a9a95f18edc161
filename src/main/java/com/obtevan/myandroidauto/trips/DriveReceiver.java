/*
 * Reacts to activity-transition broadcasts by starting or stopping the DriveRecorder service. The
 * result is rebuilt from a marshalled byte extra, the newest event whose activity type is 0 is
 * picked, and its transition type chooses the action: 0 starts the recorder as a foreground service, anything else sends
 * it STOP_DRIVE. Nothing happens unless the "recNoCar" flag in the "trips" preferences is set.
 */
package com.obtevan.myandroidauto.trips;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;

import java.util.List;
import java.util.ListIterator;

import kotlin.jvm.internal.Intrinsics;

import app.media.AsyncScheduler;

public final class DriveReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        ActivityTransitionEvent event;
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        if (intent.hasExtra("com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT")) {
            ActivityTransitionResult result = null;
            byte[] bytes = intent.getByteArrayExtra("com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT");
            // A missing byte extra leaves result null, so the broadcast is ignored.
            if (bytes != null) {
                // The transition result arrives as a marshalled parcel.
                Parcelable.Creator<ActivityTransitionResult> creator = ActivityTransitionResult.CREATOR;
                Intrinsics.checkNotNull(creator);
                Parcel parcel = Parcel.obtain();
                parcel.unmarshall(bytes, 0, bytes.length);
                // Unmarshalling leaves the read position at the end of the data, so it must be
                // rewound to 0 before the creator reads; the parcel is recycled and never leaves
                // this block.
                parcel.setDataPosition(0);
                result = creator.createFromParcel(parcel);
                parcel.recycle();
            }
            if (result != null) {
                List events = result.getTransitionEvents();
                Intrinsics.checkNotNullExpressionValue(events, "getTransitionEvents(...)");
                // Use the latest transition of activity type 0.
                event = null;
                // Starting the iterator at events.size() and walking with previous() visits the
                // list from the end, so the first match is the newest. For example, with activity
                // types [0, 3, 0], the element at index 2 is chosen.
                ListIterator iterator = events.listIterator(events.size());
                while (iterator.hasPrevious()) {
                    ActivityTransitionEvent e = (ActivityTransitionEvent) iterator.previous();
                    if (e.getActivityType() == 0) {
                        event = e;
                        break;
                    }
                }
                if (event == null) {
                    return;
                }
                SharedPreferences prefs = context.getSharedPreferences("trips", 0);
                // Mode 0 is MODE_PRIVATE, and the flag defaults to false, so without it set no
                // transition has any effect.
                if (prefs.getBoolean("recNoCar", false)) {
                    try {
                        if (event.getTransitionType() == 0) {
                            // A start without location permission only posts the permission notice
                            // and leaves the service alone.
                            if (!AsyncScheduler.hasLocationPermission(context)) {
                                AsyncScheduler.notifyPermissionNeeded(context);
                            } else {
                                ContextCompat.startForegroundService(context, new Intent(context, DriveRecorder.class));
                            }
                        } else {
                            context.startService(new Intent(context, DriveRecorder.class)
                                    .setAction("com.obtevan.myandroidauto.trips.STOP_DRIVE"));
                        }
                    } catch (Exception e2) {
                        // A failed start or stop is logged instead of escaping onReceive.
                        Log.w("DriveReceiver", "Could not start or stop the drive recorder", e2);
                    }
                }
            }
        }
    }
}
