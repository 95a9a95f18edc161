/*
 * At startup, loads the saved account token into Account.currentToken, points ObdPoller.debugLog at
 * ObdPrefs.INSTANCE, and registers activity lifecycle callbacks depending on the API level.
 */
package com.obtevan.myandroidauto;

import kotlin.jvm.internal.Intrinsics;

import app.ui.ActivityTransitionCallbacks;
import app.ui.ActivityWatcher;

import com.obtevan.myandroidauto.account.Account;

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
        CrashActivity.Companion.install(this);
        // A missing token and a stored null both end up as an empty string, so Account.currentToken is
        // never null after onCreate.
        Account.INSTANCE.load(this);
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
