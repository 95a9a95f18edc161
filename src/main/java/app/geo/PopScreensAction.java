/*
 * Click handler with two behaviours chosen by the constructor. One runs a given callback. The
 * other, built from a route preview screen, starts that screen's route session and starts
 * navigation on its map screen. It then pops every screen above the root of the car screen stack,
 * and it must run on the main thread.
 */
package app.geo;

import androidx.car.app.ScreenManager;
import androidx.car.app.model.OnClickListener;

import com.obtevan.myandroidauto.nav.RoutePreviewScreen;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class PopScreensAction implements OnClickListener {
    public final int kind;
    public final Object target;

    /**
     * Kind 0: onClick just invokes the callback.
     */
    public PopScreensAction(Function0 function0) {
        this.kind = 0;
        this.target = (Lambda) function0;
    }

    @Override
    public final void onClick() {
        switch (this.kind) {
            case 0:
                ((Function0) this.target).invoke();
                return;
            default:
                RoutePreviewScreen routePreviewScreen = (RoutePreviewScreen) this.target;
                Intrinsics.checkNotNullParameter(routePreviewScreen, "this$0");
                routePreviewScreen.routeSession.start();
                routePreviewScreen.mapScreen.startNavigation();
                ScreenManager screenManager = (ScreenManager) routePreviewScreen.getCarContext().getCarService(ScreenManager.class);
                // Pops every screen above the root one, on the main thread. After the app
                // lifecycle is destroyed, nothing is popped.
                screenManager.popToRoot();
                return;

        }
    }

    /**
     * Kind 1: onClick runs the route-start sequence for this preview screen.
     */
    public PopScreensAction(RoutePreviewScreen action) {
        this.kind = 1;
        this.target = action;
    }
}
