/*
 * Application-wide lifecycle callbacks with two preset instances. backCallbacks (kind 0) routes
 * back dispatch to onBackPressed for activities that override it. transitionCallbacks (kind 1)
 * plays a random animation when an activity is freshly created or is finishing. Each preset acts
 * only once registered on the Application, and every other lifecycle event does nothing for either
 * kind.
 */
package app.ui;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.obtevan.myandroidauto.R;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;
import kotlin.random.Random;

public final class ActivityTransitionCallbacks implements Application.ActivityLifecycleCallbacks {
    public static boolean enabled = false;
    public static final ActivityTransitionCallbacks backCallbacks = new ActivityTransitionCallbacks(0);
    public static final ActivityTransitionCallbacks transitionCallbacks = new ActivityTransitionCallbacks(1);
    /**
     * Seven animation resource pairs; the first value of each pair is passed as the enter
     * animation and the second as the exit animation.
     */
    public static final Pair[] transitionPairs;
    public final int kind;

    static {
        transitionPairs = new Pair[]{new Pair(R.anim.tr_fade_in, R.anim.tr_fade_out), new Pair(R.anim.tr_zoom_in_enter, R.anim.tr_zoom_in_exit), new Pair(R.anim.tr_zoom_out_enter, R.anim.tr_zoom_out_exit), new Pair(R.anim.tr_from_right, R.anim.tr_to_left), new Pair(R.anim.tr_from_left, R.anim.tr_to_right), new Pair(R.anim.tr_from_bottom, R.anim.tr_to_top), new Pair(R.anim.tr_from_top, R.anim.tr_to_bottom)};
    }

    public ActivityTransitionCallbacks(int kind) {
        this.kind = kind;
    }

    // Applies a randomly chosen enter/exit animation pair
    public static void applyRandomTransition(Activity activity) {
        Pair[] pairs = transitionPairs;
        Random random = Random.Default;
        // The argument 7 equals the table length, so it must change if entries are added or
        // removed.
        Pair pair = pairs[random.nextInt(7)];
        int enterAnim = ((Number) pair.getFirst()).intValue();
        int exitAnim = ((Number) pair.getSecond()).intValue();
        // Any exception from overridePendingTransition is swallowed, so a failed animation never
        // interrupts the lifecycle callback.
        try {
            activity.overridePendingTransition(enterAnim, exitAnim);
        } catch (Exception ignored) {
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityCreated(Activity activity, Bundle bundle) {
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(activity, "activity");
                // Route back gestures to onBackPressed when the activity overrides it
                try {
                    // getMethod finds the public onBackPressed wherever it is declared. A
                    // declaring class other than Activity means a subclass overrides it, and only
                    // then is a BackCallbackAdapter registered, at the default priority, on the
                    // activity's back dispatcher. Any exception just skips the wiring.
                    if (!Intrinsics.areEqual(activity.getClass().getMethod("onBackPressed").getDeclaringClass(), Activity.class)) {
                        activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(0, new BackCallbackAdapter(activity));
                    }
                } catch (Exception ignored) {
                }
                break;
            default:
                Intrinsics.checkNotNullParameter(activity, "activity");
                // A null bundle means a fresh start rather than a recreation from saved state, so
                // rotations do not replay the animation.
                if (bundle == null) {
                    applyRandomTransition(activity);
                }
                break;
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityDestroyed(Activity activity) {
        // The remaining callbacks do nothing beyond their argument calls for either kind.
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(activity, "activity");
                break;
            default:
                Intrinsics.checkNotNullParameter(activity, "activity");
                break;
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityPaused(Activity activity) {
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(activity, "activity");
                break;
            default:
                Intrinsics.checkNotNullParameter(activity, "activity");
                // Only a finishing activity gets the exit animation; pauses caused by another
                // screen on top leave it alone.
                if (activity.isFinishing()) {
                    applyRandomTransition(activity);
                }
                break;
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityResumed(Activity activity) {
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(activity, "activity");
                break;
            default:
                Intrinsics.checkNotNullParameter(activity, "activity");
                break;
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(activity, "activity");
                Intrinsics.checkNotNullParameter(bundle, "outState");
                break;
            default:
                Intrinsics.checkNotNullParameter(activity, "activity");
                Intrinsics.checkNotNullParameter(bundle, "outState");
                break;
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityStarted(Activity activity) {
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(activity, "activity");
                break;
            default:
                Intrinsics.checkNotNullParameter(activity, "activity");
                break;
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityStopped(Activity activity) {
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(activity, "activity");
                break;
            default:
                Intrinsics.checkNotNullParameter(activity, "activity");
                break;
        }
    }
}
