/*
 * Supplies values for NavActivity through a(): kind 0 clears the activity's autoFit flag and
 * returns z1.f_2.a, and any other kind returns the private "nav" preferences.
 */
package app.ui;

import com.obtevan.myandroidauto.NavActivity;

public final class NavSettingsLambda extends I1.e_2 implements H1.a_2 {
    public final int kind;
    public final NavActivity activity;

    public NavSettingsLambda(NavActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // H1.a_2
    public final Object a() {
        switch (this.kind) {
            case 0:
                this.activity.autoFit = false;
                return z1.f_2.a;
            default:
                return this.activity.getSharedPreferences("nav", 0);
        }
    }
}
