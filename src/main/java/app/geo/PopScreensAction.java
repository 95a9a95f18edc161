/*
 * Click handler with two behaviours chosen by the constructor. One runs a given callback. The
 * other, built from a route preview screen, starts that screen's route session and starts
 * navigation on its map screen. It then pops every screen above the root of the car screen stack,
 * and it must run on the main thread.
 */
package app.geo;

import android.util.Log;

import androidx.car.app.Screen;
import androidx.car.app.ScreenManager;
import androidx.car.app.model.OnClickListener;
import androidx.car.app.utils.ThreadUtils;
import androidx.lifecycle.Lifecycle;

import com.obtevan.myandroidauto.nav.RoutePreviewScreen;

import java.util.ArrayDeque;
import java.util.ArrayList;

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
                ThreadUtils.checkMainThread();
                // After the app lifecycle is destroyed, nothing is popped. A debug line is logged
                // when the CarApp tag allows that level.
                if (screenManager.appLifecycle.getCurrentState().equals(Lifecycle.State.DESTROYED)) {
                    if (Log.isLoggable("CarApp", 3)) {
                        Log.d("CarApp", "Popping screens after the DESTROYED state is a no-op");
                    }
                } else {
                    // Pop every screen above the root one
                    ArrayDeque screenStack = screenManager.screenStack;
                    // Screens are collected top first while popping, leaving only the root, and
                    // are then handed to popScreens together.
                    if (screenStack.size() > 1) {
                        ArrayList poppedScreens = new ArrayList<>();
                        while (screenStack.size() > 1) {
                            poppedScreens.add((Screen) screenStack.pop());
                        }
                        screenManager.popScreens(poppedScreens);
                    }
                }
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
