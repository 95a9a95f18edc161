/*
 * A car-app session that passes itself to b.a when it is constructed and does nothing in its c, g
 * and h lifecycle callbacks.
 */
package com.obtevan.myandroidauto.nav;

import androidx.car.app.x_2;
import androidx.lifecycle.d;
import androidx.lifecycle.o_2;

public final class NavSession extends x_2 implements d {

    public NavSession() {
        b.a(this);
    }

    @Override
    public final void c(o_2 owner) {
    }

    @Override
    public final void g(o_2 owner) {
    }

    @Override
    public final void h(o_2 owner) {
    }

}
