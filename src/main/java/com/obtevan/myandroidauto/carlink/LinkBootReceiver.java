/*
 * Starts CarLinkService in the foreground from a broadcast, using two flags in the "carsession"
 * preferences to decide. The package-replaced path returns before vehicle detection runs, so only
 * other broadcasts start detection.
 */
package com.obtevan.myandroidauto.carlink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;

import app.encoding.AppUtils;

import androidx.core.content.ContextCompat;

/**
 * Restarts the CarLink service after an app update when the link was on, and on
 * any other broadcast when auto-link is enabled.
 */
public final class LinkBootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // After an update only the "linkOn" flag matters, and its default of false means nothing
        // starts unless the flag was stored as true.
        if (Intrinsics.areEqual(intent.getAction(), "android.intent.action.MY_PACKAGE_REPLACED")) {
            SharedPreferences prefs = context.getSharedPreferences("carsession", 0);
            // Only restart if the link was on before the update.
            if (prefs.getBoolean("linkOn", false)) {
                try {
                    ContextCompat.startForegroundService(context, new Intent(context, CarLinkService.class));
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            return;
        }
        // Vehicle detection starts on every other broadcast, whether or not auto-link is on.
        AppUtils.startVehicleDetection(context);
        SharedPreferences prefs2 = context.getSharedPreferences("carsession", 0);
        // Auto-link defaults to true, so a missing key still starts the service.
        if (prefs2.getBoolean("autolink", true)) {
            try {
                ContextCompat.startForegroundService(context, new Intent(context, CarLinkService.class));
            } catch (Exception e2) {
                // The service start may be refused; nothing else to do here.
            }
        }
    }
}
