/*
 * A no-argument callback on a DashboardCard whose effect depends on mode. Modes 0 and 2 forward to
 * the card's two stored actions. Mode 1 shows the status bar, hides the toggle button (visibility
 * 8) and records when this happened.
 */
package app.ui;

import android.os.SystemClock;

public final class DashToggleLambda extends I1.e_2 implements H1.a_2 {
    public final int mode;
    public final DashboardCard target;
    public DashToggleLambda(DashboardCard target, int mode) {
        super();
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final Object a() {
        switch (mode) {
            case 0:
                ((H1.a_2) target.onFirstAction).a();
                return z1.f_2.a;
            case 1:
                DashboardCard dashboardCard = target;
                dashboardCard.getClass();
                // elapsedRealtime counts from boot and ignores wall-clock changes, so
                // lastActivityTime is a steady reference.
                dashboardCard.lastActivityTime = SystemClock.elapsedRealtime();
                dashboardCard.statusBar.setVisibility(0);
                dashboardCard.toggleButton.setVisibility(8);
                return z1.f_2.a;
            default:
                ((H1.a_2) target.onSecondAction).a();
                return z1.f_2.a;
        }
    }
}
