/*
 * Stand-in for Google Play services' ActivityRecognitionClient: an app registers a PendingIntent for a set of
 * activity transitions (and removes it again). Play services keeps the registrations, per application, and, when
 * transitions happen, sends each registered PendingIntent the ones it asked for as an ActivityTransitionResult.
 * Here that side is deliverTransitionResult(), which a run calls with the transitions to report;
 * getRegisteredRequests() shows what is registered. Since Android 10 a request needs the ACTIVITY_RECOGNITION
 * permission; without it the returned Task fails with a SecurityException.
 */
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class ActivityRecognitionClient {
    /** Play services' registrations: per application, each PendingIntent with its request. */
    private static final Map<Context, Map<PendingIntent, ActivityTransitionRequest>> REGISTRATIONS =
            new WeakHashMap<>();

    private final Context context;

    ActivityRecognitionClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<Void> requestActivityTransitionUpdates(ActivityTransitionRequest activityTransitionRequest,
            PendingIntent pendingIntent) {
        TaskCompletionSource<Void> result = new TaskCompletionSource<>();
        if (Build.VERSION.SDK_INT >= 29 && context.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION)
                != PackageManager.PERMISSION_GRANTED) {
            result.setException(new SecurityException("Activity recognition permission is required"));
            return result.getTask();
        }
        synchronized (REGISTRATIONS) {
            registrations(context).put(pendingIntent, activityTransitionRequest);
        }
        result.setResult(null);
        return result.getTask();
    }

    public Task<Void> removeActivityTransitionUpdates(PendingIntent pendingIntent) {
        synchronized (REGISTRATIONS) {
            registrations(context).remove(pendingIntent);
        }
        TaskCompletionSource<Void> result = new TaskCompletionSource<>();
        result.setResult(null);
        return result.getTask();
    }

    /** Host side: the application's registered PendingIntents with the transitions each asked for. */
    public static Map<PendingIntent, ActivityTransitionRequest> getRegisteredRequests(Context context) {
        synchronized (REGISTRATIONS) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(registrations(context.getApplicationContext())));
        }
    }

    /**
     * Host side: transitions have happened. Each registered PendingIntent is sent those of the result's events it
     * asked for (none, no send); a cancelled PendingIntent is dropped. Returns how many were sent.
     */
    public static int deliverTransitionResult(Context context, ActivityTransitionResult result) {
        Map<PendingIntent, ActivityTransitionRequest> registered = getRegisteredRequests(context);
        int sent = 0;
        for (Map.Entry<PendingIntent, ActivityTransitionRequest> entry : registered.entrySet()) {
            List<ActivityTransitionEvent> events = new ArrayList<>();
            for (ActivityTransitionEvent event : result.getTransitionEvents()) {
                if (entry.getValue().matches(event)) {
                    events.add(event);
                }
            }
            if (events.isEmpty()) {
                continue;
            }
            Intent fillIn = new Intent();
            new ActivityTransitionResult(events).writeToIntent(fillIn);
            try {
                entry.getKey().send(context, 0, fillIn);
                sent++;
            } catch (PendingIntent.CanceledException e) {
                synchronized (REGISTRATIONS) {
                    registrations(context.getApplicationContext()).remove(entry.getKey());
                }
            }
        }
        return sent;
    }

    private static Map<PendingIntent, ActivityTransitionRequest> registrations(Context application) {
        Map<PendingIntent, ActivityTransitionRequest> map = REGISTRATIONS.get(application);
        if (map == null) {
            map = new LinkedHashMap<>();
            REGISTRATIONS.put(application, map);
        }
        return map;
    }
}
