/*
 * Handles a dialog button for the CarSession given at construction, with the fixed mode choosing
 * the action. Mode 0 sets the output to "car", mode 1 only clears the pending-output flag without
 * changing any output, mode 2 routes to the phone, and any other value clears both car pause
 * flags.
 */
package app.ui;

import android.content.DialogInterface;

import app.carlink.media.CarSession;

public final class CarDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final CarSession owner;

    public CarDialogClickListener(CarSession owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0: {
                this.owner.setOutput("car");
                return;
            }
            case 1: {
                CarSession cs = this.owner;
                cs.outputPending = false;
                return;
            }
            case 2: {
                this.owner.routeToPhone();
                return;
            }
            default: {
                CarSession cs = this.owner;
                // Locked on the session object so that both flags change together for any code
                // that also synchronizes on this CarSession.
                synchronized (cs) {
                    cs.pausedForCar = false;
                    cs.resumeOnCarConnect = false;
                }
                return;
            }
        }
    }
}
