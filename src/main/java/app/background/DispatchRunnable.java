/*
 * Carries up to three untyped values and, when run, performs one of several unrelated
 * deferred actions chosen by an integer kind fixed at construction. Each constructor stores its
 * arguments in first, second and third, and run() casts them back to the types that kind expects.
 * The results of background work and account calls are handed on to the target screens, and a
 * trip replay is started. Some kinds chain: 16 builds a kind 17
 * runnable and 18 builds a kind 19 one, moving a computed result from a worker thread to the UI
 * thread.
 */
package app.background;

import com.obtevan.myandroidauto.account.Account;
import com.obtevan.myandroidauto.account.UserData;
import app.runnables.MainThreadTask;
import app.trips.Trip;
import app.ui.MainResultHandler;

import com.obtevan.myandroidauto.MainActivity;
import com.obtevan.myandroidauto.account.LoginActivity;
import com.obtevan.myandroidauto.nav.TileMapView;
import com.obtevan.myandroidauto.trips.TripDetailActivity;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import kotlin.Result;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

/**
 * Runnable that carries up to three values and performs one of several deferred
 * actions on them, selected by {@link #kind}.
 */
public final class DispatchRunnable implements Runnable {
    /** Selects the action that {@link #run()} performs. */
    public final int kind;

    /**
     * What each of these three holds depends on kind; run() casts them without checking, so a
     * mismatch shows up as a ClassCastException only when the runnable executes.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    @Override
    public final void run() {
        switch (this.kind) {
            case 16:
                Function0 compute = (Function0) this.first;
                MainActivity activity = (MainActivity) this.second;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                Function1 onResult = (Function1) this.third;
                Object result;
                try {
                    // Kind 16 runs the computation off the UI thread; an exception becomes a
                    // Failure value instead of propagating, so the UI side always gets a result.
                    result = compute.invoke();
                } catch (Exception e) {
                    result = new Result.Failure(e);
                }
                // The result is handed to the UI thread as a kind 17 runnable.
                activity.runOnUiThread(new DispatchRunnable(activity, result, onResult));
                return;
            case 17:
                MainActivity owner = (MainActivity) this.first;
                Intrinsics.checkNotNullParameter(owner, "this$0");
                Function1 onResult2 = (Function1) this.third;
                // Results that arrive after the activity is finishing or destroyed are discarded,
                // so no callback or error reaches a dead screen.
                if (!owner.isFinishing() && !owner.isDestroyed()) {
                    Object obj2 = this.second;
                    boolean failed = obj2 instanceof Result.Failure;
                    if (!failed) {
                        onResult2.invoke(obj2);
                    }
                    // Success goes to onResult; a Failure shows its message instead, falling back
                    // to string resource 2131362046 when the exception has no message.
                    Throwable handleError = failed ? ((Result.Failure) obj2).exception : null;
                    if (handleError != null) {
                        String message = handleError.getMessage();
                        if (message == null) {
                            message = owner.getString(2131362046);
                            Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                        }
                        owner.showError(message);
                        return;
                    }
                    return;
                }
                return;
            case 18:
                Function0 compute2 = (Function0) this.first;
                LoginActivity loginActivity = (LoginActivity) this.second;
                Intrinsics.checkNotNullParameter(loginActivity, "this$0");
                Function1 onResult3 = (Function1) this.third;
                Object result2;
                try {
                    result2 = compute2.invoke();
                } catch (Exception e) {
                    result2 = new Result.Failure(e);
                }
                // Same as kind 16, but the result goes through the activity's mainHandler as a
                // kind 19 runnable.
                loginActivity.main.post(new DispatchRunnable(loginActivity, result2, onResult3));
                return;
            case 19:
                LoginActivity loginActivity2 = (LoginActivity) this.first;
                Intrinsics.checkNotNullParameter(loginActivity2, "this$0");
                Function1 onResult4 = (Function1) this.third;
                // The busy flag is cleared and the views refreshed before the result is looked at,
                // so the screen leaves its busy state on success and failure alike.
                loginActivity2.busy = false;
                loginActivity2.show();
                Object obj4 = this.second;
                boolean failed2 = obj4 instanceof Result.Failure;
                if (!failed2) {
                    onResult4.invoke(obj4);
                }
                Throwable handleError2 = failed2 ? ((Result.Failure) obj4).exception : null;
                if (handleError2 != null) {
                    TextView textView = loginActivity2.message;
                    // If the message view was never bound, an
                    // UninitializedPropertyAccessException is thrown.
                    if (textView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("message");
                        throw null;
                    }
                    String message = handleError2.getMessage();
                    // The failure text replaces the view's content, with the same fallback
                    // resource as kind 17 when the exception has no message.
                    textView.setText(message == null ? loginActivity2.getString(2131362046) : message);
                    return;
                }
                return;
            case 20:
                Context context = (Context) this.first;
                MainResultHandler resultHandler = (MainResultHandler) this.second;
                Activity activity2 = (Activity) this.third;
                Intrinsics.checkNotNullParameter(activity2, "$activity");
                String error;
                // Kind 20 uploads the account's data on the calling thread; error stays null on success, and
                // any exception becomes its message or a fixed fallback text.
                try {
                    Intrinsics.checkNotNull(context);
                    UserData.INSTANCE.upload(context);
                    error = null;
                } catch (Exception e4) {
                    String message2 = e4.getMessage();
                    error = message2 != null ? message2 : "Could not reach the server";
                }
                // The outcome is always posted to the main looper, even on failure, so the result
                // handler always hears back.
                new Handler(Looper.getMainLooper()).post(new MainThreadTask(error, resultHandler, context, activity2, 12));
                return;
            case 21:
                Context context2 = (Context) this.first;
                MainResultHandler resultHandler2 = (MainResultHandler) this.second;
                Activity activity3 = (Activity) this.third;
                Intrinsics.checkNotNullParameter(activity3, "$activity");
                String error2;
                try {
                    // Kind 21 sends a delete request carrying the saved token; errors are turned
                    // into text the same way as in kind 20.
                    JSONObject request = new JSONObject();
                    Intrinsics.checkNotNull(context2);
                    JSONObject put = request.put("token", Account.INSTANCE.token(context2));
                    Intrinsics.checkNotNullExpressionValue(put, "put(...)");
                    Account.INSTANCE.call("delete", put);
                    error2 = null;
                } catch (Exception e5) {
                    String message3 = e5.getMessage();
                    error2 = message3 != null ? message3 : "Could not reach the server";
                }
                // Here the activity is passed before the context, the reverse of kind 20's order.
                new Handler(Looper.getMainLooper()).post(new MainThreadTask(error2, resultHandler2, activity3, context2, 13));
                return;
            case 23:
                TripDetailActivity tripDetailActivity = (TripDetailActivity) this.first;
                Intrinsics.checkNotNullParameter(tripDetailActivity, "this$0");
                Trip trip = (Trip) this.second;
                Intrinsics.checkNotNullParameter(trip, "$t");
                TileMapView tileMapView = (TileMapView) this.third;
                // The trip and map view are checked for null before the replay starts.
                Intrinsics.checkNotNull(tileMapView);
                tripDetailActivity.startReplay(trip, tileMapView);
                return;
        }
    }

    public DispatchRunnable(Function0 compute, MainActivity activity, Function1 onResult) {
        this.kind = 16;
        // Kind 16: runs compute in the background and later delivers its result to onResult on the
        // activity's UI thread.
        this.first = compute;
        this.second = activity;
        this.third = onResult;
    }

    /**
     * Kind 18: the LoginActivity counterpart of kind 16, delivering through the activity's
     * mainHandler.
     */
    public DispatchRunnable(Function0 compute, LoginActivity activity, Function1 onResult) {
        this.kind = 18;
        this.first = compute;
        this.second = activity;
        this.third = onResult;
    }

    /**
     * Kind 17: result is either a computed value or a Failure.
     */
    public DispatchRunnable(MainActivity activity, Object result, Function1 onResult) {
        this.kind = 17;
        this.first = activity;
        this.second = result;
        this.third = onResult;
    }

    public DispatchRunnable(LoginActivity activity, Object result, Function1 onResult) {
        this.kind = 19;
        this.first = activity;
        this.second = result;
        this.third = onResult;
    }

    /**
     * Catch-all constructor for every other kind; the caller must supply values of the types that
     * kind's branch casts to.
     */
    public DispatchRunnable(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
