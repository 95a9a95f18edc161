/*
 * A car-app screen that keeps a navigating flag and a zoom value, receives lifecycle callbacks
 * through onCreate and onDestroy, and supplies its template from onGetTemplate. createAction turns the int it is given into
 * an icon-only Action, and clicking that Action runs a PopScreensAction around the given callback.
 */
package com.obtevan.myandroidauto.nav;

import androidx.car.app.AppManager;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.Template;
import androidx.core.graphics.drawable.IconCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import app.geo.PopScreensAction;

import kotlin.jvm.functions.Function0;

public final class MapScreen extends Screen implements DefaultLifecycleObserver {
    public boolean navigating;
    public float zoom;

    protected MapScreen() {
        super(null);
    }

    public static final void handleAction(MapScreen screen, int action) {
        throw null;
    }

    @Override
    public final void onCreate(LifecycleOwner owner) {
        AppManager ctx = getCarContext().getCarService(AppManager.class);
        ctx.setSurfaceCallback(null);
        throw null;
    }

    @Override
    public final void onDestroy(LifecycleOwner owner) {
        throw null;
    }

    @Override
    public final Template onGetTemplate() {
        new ActionStrip.Builder();
        throw null;
    }

    public final Action createAction(int action, Function0 aVar) {
        Action.Builder act = new Action.Builder();

        IconCompat icon = IconCompat.createWithResource(getCarContext(), action);
        // The IconCompat and the CarIcon built from it are each checked by the builders before the
        // CarIcon is set as the action's icon.
        CarIcon carIcon = new CarIcon.Builder(icon).build();
        act.setIcon(carIcon);
        // act.build() then builds the Action from this icon and click listener alone, with no
        // title set.
        act.setOnClickListener(new PopScreensAction(aVar));
        return act.build();
    }

    public final void startNavigation() {
        this.navigating = true;
        throw null;
    }

    public final void showRoute() {
        throw null;
    }

}
