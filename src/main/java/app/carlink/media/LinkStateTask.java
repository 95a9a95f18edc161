/*
 * Runs a car-session action on the posting thread. Kind 0 switches the layout to "mirror", and
 * every other kind reloads the radio.
 */
package app.carlink.media;

public final class LinkStateTask implements Runnable {
    public final int kind;
    public final CarSession s;

    public LinkStateTask(CarSession carSession, int kind) {
        this.kind = kind;
        this.s = carSession;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                CarSession carSession = this.s;
                carSession.setLayout("mirror");
                return;
            case 1:
                CarSession carSession2 = this.s;
                synchronized (carSession2) {
                    // The check and set happen under the session lock, so only one reload starts
                    // at a time. The reload itself runs outside the lock. Nothing happens when no
                    // station is set or a reload is already flagged.
                    if (carSession2.radioStation == null || carSession2.radioReloading) {
                        return;
                    }
                    carSession2.radioReloading = true;
                }
                carSession2.reloadRadio();
                return;
            default:
                CarSession carSession3 = this.s;
                synchronized (carSession3) {
                    if (carSession3.radioStation == null || carSession3.radioReloading) {
                        return;
                    }
                    carSession3.radioReloading = true;
                }
                carSession3.reloadRadio();
                return;
        }
    }
}
