/*
 * A small repeating or one-shot screen action chosen by kind, working on the object it was built
 * with: kind 3 is a bound screen's refresh tick (onConnected now, then again every second until
 * the screen removes it on stop), kind 4 shows a view (MainActivity's OBD settings panel in its
 * dialog), kind 5 folds the status bar back to its single toggle button.
 * A kind with no branch does nothing.
 */
package app.tasks;

import android.view.View;

import app.ui.CarLinkBindingActivity;
import app.ui.ConnectionStatusBar;

public final class ExpandRunnable implements Runnable {
    public final int kind;
    /** What run() acts on; its type depends on kind. */
    public final Object target;

    public ExpandRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 3: {
                CarLinkBindingActivity activity = (CarLinkBindingActivity) this.target;
                activity.onConnected();
                activity.handler.postDelayed(this, 1000L);
                return;
            }
            case 4: {
                // MainActivity's OBD settings panel, shown once its dialog is up (RestoreMovedViewOnDismiss
                // removes this if the dialog closes first, and hides the panel again).
                ((View) this.target).setVisibility(View.VISIBLE);
                return;
            }
            case 5: {
                ConnectionStatusBar bar = (ConnectionStatusBar) this.target;
                bar.getStatusBar().setVisibility(View.GONE);
                // In HUD mode folding leaves no visible button.
                bar.getToggleButton().setVisibility(bar.getHudMode() ? View.GONE : View.VISIBLE);
                return;
            }
            default:
        }
    }
}
