/*
 * Click handler for the map screen whose behaviour is chosen by kind. Any kind other than 0 opens
 * a search results screen tied to this map screen.
 */
package app.geo;

import androidx.car.app.CarContext;
import androidx.car.app.ScreenManager;
import androidx.car.app.model.OnClickListener;

import com.obtevan.myandroidauto.nav.MapScreen;

import kotlin.jvm.internal.Intrinsics;

public final class MapAction implements OnClickListener {
    public final int kind;
    public final MapScreen mapScreen;

    public MapAction(MapScreen mapScreen, int i) {
        this.kind = i;
        this.mapScreen = mapScreen;
    }

    @Override
    public final void onClick() {
        switch (this.kind) {
            case 0:
                MapScreen mapScreen = this.mapScreen;
                Intrinsics.checkNotNullParameter(mapScreen, "this$0");
                throw null;
            default:
                MapScreen mapScreen2 = this.mapScreen;
                Intrinsics.checkNotNullParameter(mapScreen2, "this$0");
                CarContext carContext = mapScreen2.getCarContext();
                // The car context's ScreenManager service pushes the new screen on top of the
                // stack. The screen is built with the same car context, with null as its second
                // argument.
                ScreenManager screenManager = (ScreenManager) carContext.getCarService(ScreenManager.class);
                Intrinsics.checkNotNullExpressionValue(carContext, "getCarContext(...)");
                screenManager.push(new SearchResultsScreen(carContext, null, mapScreen2));
                break;
        }

    }
}
