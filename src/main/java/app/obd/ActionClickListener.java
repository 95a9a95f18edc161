/*
 * Records user activity on ObdActivity, then calls the stored action's invoke() and drops its result.
 * Both modes behave the same.
 */
package app.obd;

import android.view.View;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import com.obtevan.myandroidauto.obd.ObdActivity;

public final class ActionClickListener implements View.OnClickListener {
    public final int mode;

    public final ObdActivity activity;

    public final Lambda callback;

    public ActionClickListener(ObdActivity obdActivity, Function0 action, int i) {
        this.mode = i;
        this.activity = obdActivity;
        // The action must be both Function0 and Lambda, as BeepSequence is, or this cast fails when
        // the listener is built.
        this.callback = (Lambda) action;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0: {
                boolean running = ObdActivity.running;
                ObdActivity obdActivity = this.activity;
                Lambda action = this.callback;
                // onUserActivity runs before the action, so activity is recorded even if invoke()
                // throws.
                obdActivity.onUserActivity();
                ((Function0) action).invoke();
                return;
            }
            default: {
                boolean running = ObdActivity.running;
                ObdActivity obdActivity = this.activity;
                Lambda action = this.callback;
                obdActivity.onUserActivity();
                ((Function0) action).invoke();
                return;
            }
        }
    }
}
