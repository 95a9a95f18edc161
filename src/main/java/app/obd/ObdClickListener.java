/*
 * Handles clicks on the OBD screen. Every mode records user activity on ObdActivity, and mode 0
 * also toggles the connection.
 */
package app.obd;

import android.view.View;

import com.obtevan.myandroidauto.obd.ObdActivity;

public final class ObdClickListener implements View.OnClickListener {
    public final int mode;

    public final ObdActivity activity;

    public ObdClickListener(ObdActivity obdActivity, int i) {
        this.mode = i;
        this.activity = obdActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Only mode 0 does more than onUserActivity; modes 1, 2 and any other value behave the
        // same.
        switch (this.mode) {
            case 0: {
                boolean running = ObdActivity.running;
                ObdActivity obdActivity = this.activity;
                obdActivity.onUserActivity();
                // Runs after activity is recorded, so the toggle never happens without that call
                // first.
                obdActivity.toggleConnection();
                return;
            }
            case 1: {
                boolean running = ObdActivity.running;
                this.activity.onUserActivity();
                return;
            }
            case 2: {
                boolean running = ObdActivity.running;
                this.activity.onUserActivity();
                return;
            }
            default: {
                boolean running = ObdActivity.running;
                ObdActivity obdActivity = this.activity;
                obdActivity.onUserActivity();
                return;
            }
        }
    }
}
