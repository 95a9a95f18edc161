/*
 * Connects NavActivity to two callback shapes. The two-argument invoke takes a route result or an
 * error message. The one-argument invoke takes an AccountInfo and shows its item menu. Both return
 * Unit.INSTANCE.
 */
package app.ui;

import android.widget.Toast;

import app.geo.Route;

import com.obtevan.myandroidauto.NavActivity;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

public final class NavResultCallback extends Lambda implements Function2, Function1 {

    public final NavActivity activity;
    public final int mode;

    public NavResultCallback(NavActivity activity, int mode) {
        super(2);
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public Object invoke(Object obj, Object serializable) {
        Route route = (Route) obj;
        String str = (String) serializable;
        NavActivity navActivity = this.activity;
        // The navigation request has finished whether or not it succeeded, so the flag is cleared
        // before anything else.
        navActivity.navigating = false;
        // A null route means failure. The message supplied is shown in a toast, or a fixed
        // resource string if none came. A non-null route shows no toast, and onConnected is called
        // in both cases.
        if (route == null) {
            if (str == null) {
                str = navActivity.getString(2131362121);
                Intrinsics.checkNotNullExpressionValue(str, "getString(...)");
            }
            Toast.makeText(navActivity, str, 1).show();
        }
        navActivity.onConnected();
        return Unit.INSTANCE;
    }

    @Override
    public Object invoke(Object obj) {
        Unit unit = Unit.INSTANCE;
        NavActivity navActivity = this.activity;
        // Each mode casts the argument to AccountInfo and passes it to showItemMenu, so any other
        // argument type throws ClassCastException.
        switch (this.mode) {
            case 1:
                ListItem accountInfo = (ListItem) obj;
                Intrinsics.checkNotNullParameter(accountInfo, "r");
                navActivity.showItemMenu(accountInfo);
                return unit;
            default:
                ListItem accountInfo2 = (ListItem) obj;
                Intrinsics.checkNotNullParameter(accountInfo2, "r");
                navActivity.showItemMenu(accountInfo2);
                return unit;
        }
    }
}
