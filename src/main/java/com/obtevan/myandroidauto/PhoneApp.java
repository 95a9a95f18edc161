/*
 * At startup, loads the saved account token into AccountApi.cache, points ObdPoller.debugLog at
 * ObdPrefs.INSTANCE, and registers activity lifecycle callbacks depending on the API level.
 */
package com.obtevan.myandroidauto;

import kotlin.jvm.internal.Intrinsics;

import app.ui.ActivityTransitionCallbacks;
import app.ui.ActivityWatcher;

import app.login.AccountApi;

import app.obd.ObdPoller;
import app.obd.ObdPrefs;

import android.app.Application;
import android.content.Context;
import android.os.Build;

public final class PhoneApp extends Application {
    @Override
    public final void attachBaseContext(Context context) {
        Intrinsics.checkNotNullParameter(context, "base");
        super.attachBaseContext(context);
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // A missing token and a stored null both end up as an empty string, so AccountApi.cache is
        // never null after onCreate.
        String str = getSharedPreferences("account", 0).getString("token", "");
        AccountApi.cache = str != null ? str : "";
        ObdPoller.debugLog = ObdPrefs.INSTANCE;
        // ActivityWatcher is registered only on API 35 and newer, and backCallbacks on 33 and
        // newer, so API 35 and newer registers both.
        if (Build.VERSION.SDK_INT >= 35) {
            registerActivityLifecycleCallbacks(ActivityWatcher.INSTANCE);
        }
        if (Build.VERSION.SDK_INT >= 33) {
            registerActivityLifecycleCallbacks(ActivityTransitionCallbacks.backCallbacks);
        }
    }
}
