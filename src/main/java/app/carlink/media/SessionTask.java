/*
 * A navigation action on a car session, run on the main thread through
 * CarSession.runOnMainThread. Kind 8 stops the guidance; kind 2 asks for a fresh route from the
 * current position. Other kinds do nothing.
 */
package app.carlink.media;

public final class SessionTask implements Runnable {
    public final CarSession session;
    public final int kind;

    public SessionTask(CarSession session, int kind) {
        this.session = session;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 8 -> session.stopNavigation();
            case 2 -> session.reroute();
            default -> {
            }
        }
    }
}
