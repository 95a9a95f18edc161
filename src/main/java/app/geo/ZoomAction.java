/*
 * No-argument callback for the map screen, chosen by kind. Kinds 0 and 1 call
 * MapScreen.updateScreen with +1 and -1; any other kind starts navigation. Each returns Unit.
 */
package app.geo;

import com.obtevan.myandroidauto.nav.MapScreen;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ZoomAction extends Lambda implements Function0 {
    public final int kind;
    public final MapScreen screen;

    public ZoomAction(MapScreen mapScreen, int i) {
        super(0);
        this.kind = i;
        this.screen = mapScreen;
    }


    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                MapScreen.updateScreen(this.screen, 1);
                return Unit.INSTANCE;
            case 1:
                MapScreen.updateScreen(this.screen, -1);
                return Unit.INSTANCE;
            default:
                this.screen.startNavigation();
                return Unit.INSTANCE;
        }
    }
}
