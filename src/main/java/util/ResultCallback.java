/*
 * Main-thread callbacks for background work of the screens, merged into one class and chosen by
 * kind, each with the screen it belongs to. Kind 13: the trips screen's sync with the server has
 * ended; the list is rebuilt so trips that came down appear (a failed sync is only logged, the
 * next visit tries again).
 */
package util;

import android.util.Log;

import com.obtevan.myandroidauto.trips.TripsActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

public final class ResultCallback extends Lambda implements Function2 {
    public final int kind;
    public final Object target;

    public ResultCallback(int kind, Object target) {
        super(2);
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object result, Object error) {
        switch (this.kind) {
            case 13: {
                TripsActivity activity = (TripsActivity) this.target;
                if (error != null) {
                    Log.w("TripsActivity", "Trip sync failed", (Throwable) error);
                }
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    activity.updateList();
                }
                return Unit.INSTANCE;
            }
            default:
                return Unit.INSTANCE;
        }
    }
}
