/*
 * Records user activity on ObdActivity, then calls the stored action's a() and drops its result.
 * Both modes behave the same.
 */
package app.obd;

import android.view.View;

import com.obtevan.myandroidauto.obd.ObdActivity;

public final class ActionClickListener implements View.OnClickListener {
    public final int mode;

    public final ObdActivity activity;

    public final I1.e_2 callback;

    public ActionClickListener(ObdActivity obdActivity, H1.a_2 action, int i) {
        this.mode = i;
        this.activity = obdActivity;
        // The action must be both H1.a_2 and I1.e_2, as BeepSequence is, or this cast fails when
        // the listener is built.
        this.callback = (I1.e_2) action;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0: {
                boolean running = ObdActivity.running;
                ObdActivity obdActivity = this.activity;
                I1.e_2 action = this.callback;
                // onUserActivity runs before the action, so activity is recorded even if a()
                // throws.
                obdActivity.onUserActivity();
                ((H1.a_2) action).a();
                return;
            }
            default: {
                boolean running = ObdActivity.running;
                ObdActivity obdActivity = this.activity;
                I1.e_2 action = this.callback;
                obdActivity.onUserActivity();
                ((H1.a_2) action).a();
                return;
            }
        }
    }
}
