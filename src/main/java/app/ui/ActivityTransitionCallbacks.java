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

public final class ActivityTransitionCallbacks implements Application.ActivityLifecycleCallbacks {
    public static boolean enabled = false;
    public static final ActivityTransitionCallbacks backCallbacks = new ActivityTransitionCallbacks(0);
    public static final ActivityTransitionCallbacks transitionCallbacks = new ActivityTransitionCallbacks(1);
    /**
     * Seven animation resource pairs; the first value of each pair is passed as the enter
     * animation and the second as the exit animation.
     */
    public static final z1.a_2[] transitionPairs;
    public final int kind;

    static {
        transitionPairs = new z1.a_2[]{new z1.a_2(2130771968, 2130771969), new z1.a_2(2130771978, 2130771979), new z1.a_2(2130771980, 2130771981), new z1.a_2(2130771972, 2130771975), new z1.a_2(2130771971, 2130771976), new z1.a_2(2130771970, 2130771977), new z1.a_2(2130771973, 2130771974)};
    }

    public ActivityTransitionCallbacks(int kind) {
        this.kind = kind;
    }

    // Applies a randomly chosen enter/exit animation pair
    public static void applyRandomTransition(Activity activity) {
        z1.a_2[] pairs = transitionPairs;
        L1.a_2 random = L1.e_2.g;
        // The argument 7 equals the table length, so it must change if entries are added or
        // removed.
        z1.a_2 pair = pairs[random.e(7)];
        int enterAnim = ((Number) pair.g).intValue();
        int exitAnim = ((Number) pair.h).intValue();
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
                I1.d.f(activity, "activity");
                // Route back gestures to onBackPressed when the activity overrides it
                try {
                    // getMethod finds the public onBackPressed wherever it is declared. A
                    // declaring class other than Activity means a subclass overrides it, and only
                    // then is a BackCallbackAdapter handed to K.c.f with the activity's back
                    // dispatcher. Any exception just skips the wiring.
                    if (!I1.d.b(activity.getClass().getMethod("onBackPressed").getDeclaringClass(), Activity.class)) {
                        K.c.f(activity.getOnBackInvokedDispatcher(), new BackCallbackAdapter(activity));
                    }
                } catch (Exception ignored) {
                }
                break;
            default:
                I1.d.f(activity, "activity");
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
                I1.d.f(activity, "activity");
                break;
            default:
                I1.d.f(activity, "activity");
                break;
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityPaused(Activity activity) {
        switch (this.kind) {
            case 0:
                I1.d.f(activity, "activity");
                break;
            default:
                I1.d.f(activity, "activity");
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
                I1.d.f(activity, "activity");
                break;
            default:
                I1.d.f(activity, "activity");
                break;
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        switch (this.kind) {
            case 0:
                I1.d.f(activity, "activity");
                I1.d.f(bundle, "outState");
                break;
            default:
                I1.d.f(activity, "activity");
                I1.d.f(bundle, "outState");
                break;
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityStarted(Activity activity) {
        switch (this.kind) {
            case 0:
                I1.d.f(activity, "activity");
                break;
            default:
                I1.d.f(activity, "activity");
                break;
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityStopped(Activity activity) {
        switch (this.kind) {
            case 0:
                I1.d.f(activity, "activity");
                break;
            default:
                I1.d.f(activity, "activity");
                break;
        }
    }
}
