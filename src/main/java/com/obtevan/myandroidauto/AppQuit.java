/*
 * A broadcast receiver that shuts the app down. It asks the drive recorder, car link and music
 * services to stop, one after another, each in its own try, so a failure in one stop cannot block
 * the others. It then schedules a ProcessKiller task on the main thread.
 */
package com.obtevan.myandroidauto;

import kotlin.jvm.internal.Intrinsics;

import app.ui.ProcessKiller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.obtevan.myandroidauto.carlink.CarLinkService;
import com.obtevan.myandroidauto.music.MusicService;
import com.obtevan.myandroidauto.trips.DriveRecorder;

public final class AppQuit extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        Context appContext = context.getApplicationContext();
        try {
            appContext.stopService(new Intent(appContext, DriveRecorder.class));
        } catch (Exception ignored) {
        }

        try {
            appContext.stopService(new Intent(  appContext, CarLinkService.class));
        } catch (Exception ignored) {
        }
        try {
            appContext.stopService(new Intent(  appContext, MusicService.class));
        } catch (Exception ignored) {
        }
        // ProcessKiller runs 1500 ms later on the main looper, which is well after the three
        // stopService calls have returned.
        new Handler(Looper.getMainLooper()).postDelayed(new ProcessKiller(), 1500);
    }
}
