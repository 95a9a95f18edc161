/*
 * Supplies values for NavActivity through invoke(): kind 0 clears the activity's autoFit flag and
 * returns Unit.INSTANCE, and any other kind returns the private "nav" preferences.
 */
package app.ui;

import com.obtevan.myandroidauto.NavActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class NavSettingsLambda extends Lambda implements Function0 {
    public final int kind;
    public final NavActivity activity;

    public NavSettingsLambda(NavActivity activity, int kind) {
        super(0);
        this.kind = kind;
        this.activity = activity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                this.activity.autoFit = false;
                return Unit.INSTANCE;
            default:
                return this.activity.getSharedPreferences("nav", 0);
        }
    }
}
