/*
 * The main-thread half of the main screen's account actions: app.background.DispatchRunnable
 * kinds 20 and 21 do the network step on a worker thread and post this task with its error (null
 * on success). An error goes to the screen's result handler and nothing local changes. Otherwise
 * kind 12 (log out) revokes the token in the background and kind 13 (delete) has nothing left to
 * tell the server; both then stop the car link, return to the guest's data, clear the video
 * preferences, forget the account and restart the app, after 1.5 s for a log-out. The same steps
 * as LoginActivity.logOut / deleteAccount.
 */
package app.runnables;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import app.ui.MainResultHandler;

import com.obtevan.myandroidauto.account.Account;
import com.obtevan.myandroidauto.account.LoginActivity;
import com.obtevan.myandroidauto.account.UserData;
import com.obtevan.myandroidauto.carlink.CarLinkService;

import org.json.JSONObject;

public final class MainThreadTask implements Runnable {
    public final String error;
    public final MainResultHandler handler;
    /** Kind 12: the application context, then the activity; kind 13: the activity, then the context. */
    public final Object first;
    public final Object second;
    public final int kind;

    public MainThreadTask(String error, MainResultHandler handler, Object first, Object second, int kind) {
        this.error = error;
        this.handler = handler;
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (this.error != null) {
            this.handler.invoke(this.error);
            return;
        }
        Context context = (Context) (this.kind == 12 ? this.first : this.second);
        Activity activity = (Activity) (this.kind == 12 ? this.second : this.first);
        if (this.kind == 12) {
            // Read before Account.forget below; the revoke's failures are ignored.
            String token = Account.INSTANCE.token(context);
            new Thread(() -> {
                try {
                    Account.INSTANCE.call("logout", new JSONObject().put("token", token));
                } catch (Exception ignored) {
                }
            }).start();
        }
        try {
            activity.startService(new Intent(activity, CarLinkService.class).setAction("com.obtevan.myandroidauto.carlink.STOP"));
        } catch (Exception ignored) {
        }
        UserData.INSTANCE.restoreGuestData(context);
        context.getSharedPreferences("video", 0).edit().clear().commit();
        Account.INSTANCE.forget(context);
        if (this.kind == 12) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> LoginActivity.Companion.restartApp(activity), 1500L);
        } else {
            LoginActivity.Companion.restartApp(activity);
        }
    }
}
