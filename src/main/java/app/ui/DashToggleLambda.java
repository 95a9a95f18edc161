/*
 * A no-argument callback on a DashboardCard whose effect depends on mode. Modes 0 and 2 forward to
 * the card's two stored actions. Mode 1 shows the status bar, hides the toggle button (visibility
 * 8) and records when this happened.
 */
package app.ui;

import android.os.SystemClock;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class DashToggleLambda extends Lambda implements Function0 {
    public final int mode;
    public final DashboardCard target;
    public DashToggleLambda(DashboardCard target, int mode) {
        super(0);
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0:
                ((Function0) target.onFirstAction).invoke();
                return Unit.INSTANCE;
            case 1:
                DashboardCard dashboardCard = target;
                dashboardCard.getClass();
                // elapsedRealtime counts from boot and ignores wall-clock changes, so
                // lastActivityTime is a steady reference.
                dashboardCard.lastActivityTime = SystemClock.elapsedRealtime();
                dashboardCard.statusBar.setVisibility(0);
                dashboardCard.toggleButton.setVisibility(8);
                return Unit.INSTANCE;
            default:
                ((Function0) target.onSecondAction).invoke();
                return Unit.INSTANCE;
        }
    }
}
