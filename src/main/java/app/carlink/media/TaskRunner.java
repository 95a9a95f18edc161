/*
 * Runs a refresh of the screen mirror on whatever thread executes it.
 */
package app.carlink.media;

import runtime.Intrinsics;

public final class TaskRunner implements Runnable {
    public final int kind;
    public final ScreenMirror mirror;

    public TaskRunner(ScreenMirror mirror, int kind) {
        this.kind = kind;
        this.mirror = mirror;
    }

    @Override
    public final void run() {
        // Both kinds do the same thing, calling refresh on the mirror; kind only tells instances
        // apart.
        switch (kind) {
        case 0:
            ScreenMirror screenMirror = this.mirror;
            Intrinsics.checkNotNullParameter(screenMirror, "this$0");
            screenMirror.refresh();
            return ;

        default:
            ScreenMirror screenMirror2 = this.mirror;
            Intrinsics.checkNotNullParameter(screenMirror2, "this$0");
            screenMirror2.refresh();
            return ;
        }
    }
}
