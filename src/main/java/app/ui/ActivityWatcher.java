/*
 * Implements the application-wide activity lifecycle callbacks through one shared instance. After
 * each activity has finished its own onCreate, it hooks a WindowInsetsPadder onto that activity's
 * content view, so no screen has to do this itself. Activities are matched by simple class name
 * against a fixed exclusion set. Every other callback does nothing beyond its parameter checks.
 */
package app.ui;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;

import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * ActivityWatcher — installs a [WindowInsetsPadder] on the content view of every
 * activity once it has been created. The clock, OBD and slides screens are left out.
 */
public final class ActivityWatcher implements Application.ActivityLifecycleCallbacks {

    /**
     * Matched against Class.getSimpleName(), so only the unqualified name counts. An activity with
     * one of these names is skipped whatever its package, while a subclass with a different simple
     * name is not.
     */
    public static final Set<String> IGNORED_ACTIVITIES = SetsKt.setOf(new String[]{
        "ClockActivity",
        "ObdActivity",
        "SlidesActivity"
    });

    /**
     * The single instance; the class keeps no per-activity state, so one object can serve every
     * activity.
     */
    public static final ActivityWatcher INSTANCE = new ActivityWatcher();

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    /**
     * The work is done here rather than in onActivityCreated because this runs after the
     * activity's onCreate has returned, when its layout has normally been set.
     */
    @Override
    public final void onActivityPostCreated(Activity activity, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        String className = activity.getClass().getSimpleName();
        // Skip excluded activities and attempt padding for all others.
        if (!IGNORED_ACTIVITIES.contains(className)) {
            // Any Exception thrown while looking up the view or installing the listener is
            // swallowed, so it never propagates out of the lifecycle callback.
            try {
                // android.R.id.content is the framework container holding the activity's layout;
                // when it is null nothing is installed.
                View content = activity.findViewById(android.R.id.content);
                if (content != null) {
                    content.setOnApplyWindowInsetsListener(new WindowInsetsPadder());
                    // Asks for insets to be dispatched again, so the new listener receives the
                    // current insets now instead of waiting for the next inset change.
                    content.requestApplyInsets();
                }
            } catch (Exception ignored) {
                // Errors are ignored.
            }
        }
    }

    @Override public final void onActivityStarted(Activity activity) { Intrinsics.checkNotNullParameter(activity, "activity"); }
    @Override public final void onActivityResumed(Activity activity) { Intrinsics.checkNotNullParameter(activity, "activity"); }
    @Override public final void onActivityPaused(Activity activity) { Intrinsics.checkNotNullParameter(activity, "activity"); }
    @Override public final void onActivityStopped(Activity activity) { Intrinsics.checkNotNullParameter(activity, "activity"); }
    @Override public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(outState, "outState");
    }
    @Override public final void onActivityDestroyed(Activity activity) { Intrinsics.checkNotNullParameter(activity, "activity"); }
}
