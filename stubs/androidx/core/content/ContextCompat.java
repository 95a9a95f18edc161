/*
 * Stand-in for androidx.core's ContextCompat: the Context calls the app makes through it, handed on to the
 * framework (the app's minimum is API 26; only getMainExecutor, API 28, needs the older path).
 */
package androidx.core.content;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Process;

import java.util.concurrent.Executor;

public class ContextCompat {
    public static final int RECEIVER_VISIBLE_TO_INSTANT_APPS = 0x1;
    public static final int RECEIVER_EXPORTED = 0x2;
    public static final int RECEIVER_NOT_EXPORTED = 0x4;

    protected ContextCompat() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        if (permission == null) {
            throw new NullPointerException("permission must be non-null");
        }
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static ComponentName startForegroundService(Context context, Intent intent) {
        return context.startForegroundService(intent);
    }

    public static Executor getMainExecutor(Context context) {
        if (Build.VERSION.SDK_INT >= 28) {
            return context.getMainExecutor();
        }
        Handler main = new Handler(context.getMainLooper());
        return command -> {
            if (!main.post(command)) {
                throw new java.util.concurrent.RejectedExecutionException(main + " is shutting down");
            }
        };
    }

    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        // The flags pass straight to the framework here. The library first throws
        // IllegalArgumentException unless exactly one of RECEIVER_EXPORTED and
        // RECEIVER_NOT_EXPORTED is set.
        return context.registerReceiver(receiver, filter, flags);
    }
}
