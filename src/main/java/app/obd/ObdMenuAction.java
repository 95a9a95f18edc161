/*
 * Runs one of several activity menu actions, chosen by an integer id fixed at construction. invoke
 * switches on that id and always returns Unit. Some actions pass new instances of this class on as
 * callbacks: the device picker gets action 0, and the default branch gets action 7. So the same
 * class serves both as the menu entry and as the follow-up step.
 */
package app.obd;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import app.carlink.media.CarSession;

import android.content.Intent;

import com.obtevan.myandroidauto.MainActivity;
import com.obtevan.myandroidauto.obd.ObdActivity;
import com.obtevan.myandroidauto.obd.ObdAdapterPicker;
import com.obtevan.myandroidauto.obd.ObdMonitorPicker;

public final class ObdMenuAction extends Lambda implements Function0 {
    public final int actionId;
    public final ObdActivity activity;

    public ObdMenuAction(ObdActivity activity, int i) {
        // Arity 0 matches Function0, whose invoke takes no arguments.
        super(0);
        this.actionId = i;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        int i = this.actionId;
        ObdActivity obdActivity = this.activity;
        switch (i) {
            case 0:
                ObdPoller linkObdPoller;
                CarSession linkState = obdActivity.getLinkState();
                // The poller is restarted (stopped, then started) only when a session and its
                // obdPoller both exist. onConnected runs either way.
                if (!(linkState == null || (linkObdPoller = linkState.obdPoller) == null)) {
                    linkObdPoller.stop();
                    linkObdPoller.start();
                }
                obdActivity.onConnected();
                return Unit.INSTANCE;
            case 1:
                // Reopens MainActivity with the obdSettings extra. Unlike action 3, this activity
                // is not finished.
                obdActivity.startActivity(new Intent(obdActivity, (Class<?>) MainActivity.class).putExtra("obdSettings", true).addFlags(603979776));
                return Unit.INSTANCE;
            case 2:
                // The picker gets request code 42 for its permission request and action 0 as its
                // callback.
                new ObdAdapterPicker(obdActivity, 42, new ObdMenuAction(obdActivity, 0)).show();
                return Unit.INSTANCE;
            case 3:
                obdActivity.startActivity(new Intent(obdActivity, (Class<?>) MainActivity.class).addFlags(603979776));
                obdActivity.finish();
                return Unit.INSTANCE;
            case 4:
                obdActivity.toggleConnection();
                return Unit.INSTANCE;
            case 5:
                boolean hudEnabled = !obdActivity.isHudEnabled();
                obdActivity.getSharedPreferences("obd", 0).edit().putBoolean("screenHud", hudEnabled).apply();
                // lastLayoutKey is cleared before onConnected runs again, as action 7 also does.
                // The preference write is queued with apply.
                obdActivity.lastLayoutKey = "";
                obdActivity.onConnected();
                return Unit.INSTANCE;
            // The stored value stays in 0..2. For example, a stored 2 becomes (2+1)%3 = 0, which
            // applyScreenRotation then applies.
            case 6:
                // cycles through three rotation settings
                int rotation = (obdActivity.getSharedPreferences("obd", 0).getInt("screenRotation", 0) + 1) % 3;
                obdActivity.getSharedPreferences("obd", 0).edit().putInt("screenRotation", rotation).apply();
                obdActivity.applyScreenRotation();
                return Unit.INSTANCE;
            case 7:
                obdActivity.lastLayoutKey = "";
                obdActivity.onConnected();
                return Unit.INSTANCE;
            default:
                // Any id outside 0 to 7 lands here, with action 7 passed on as the follow-up.
                ObdMonitorPicker.INSTANCE.show(obdActivity, new ObdMenuAction(obdActivity, 7));
                return Unit.INSTANCE;
        }
    }
}
