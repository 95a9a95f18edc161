/*
 * A car-app screen that keeps a navigating flag and a zoom value, receives lifecycle callbacks
 * through d and c, and supplies its template from l. createAction turns the int it is given into
 * an icon-only Action, and clicking that Action runs a PopScreensAction around the given callback.
 */
package com.obtevan.myandroidauto.nav;

import R0.a_2;

import androidx.car.app.model.Action;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.OnClickDelegateImpl;
import androidx.car.app.model.Y;
import androidx.car.app.model.b_2;
import androidx.car.app.v_2;
import androidx.core.graphics.drawable.IconCompat;
import androidx.lifecycle.d;
import androidx.lifecycle.o_2;

import app.geo.PopScreensAction;

public final class MapScreen extends v_2 implements d {
    public boolean navigating;
    public float zoom;

    protected MapScreen() {
        super(null);
    }

    public static final void handleAction(MapScreen screen, int action) {
        throw null;
    }

    @Override
    public final void d(o_2 owner) {
        androidx.car.app.d ctx = (androidx.car.app.d) a.a(androidx.car.app.d.class);
        a_2 surface = new a_2(ctx, null);
        ctx.c.a("app", "setSurfaceListener", surface);
        throw null;
    }

    @Override
    public final void c(o_2 owner) {
        throw null;
    }

    @Override
    public final Y l() {
        new b_2();
        throw null;
    }

    public final Action createAction(int action, H1.a_2 aVar) {
        androidx.car.app.model.a_2 act = new androidx.car.app.model.a_2();

        IconCompat icon = IconCompat.c(a, action);
        // The IconCompat and the CarIcon built from it each go through a check object before the
        // CarIcon is stored in act.b.
        l.d.b.a(icon);
        CarIcon carIcon = new CarIcon(icon, null, 1);
        l.d.c.b(carIcon);
        act.b = carIcon;
        // act.a() then builds the Action from this icon and click delegate alone, with no title
        // set.
        act.c = OnClickDelegateImpl.create(new PopScreensAction(aVar));
        return act.a();
    }

    public final void startNavigation() {
        this.navigating = true;
        throw null;
    }

    public final void showRoute() {
        throw null;
    }

}
