/*
 * Forwards a view click to a stored no-argument callback. All three kind values invoke that same
 * callback, so kind only selects which branch runs.
 */
package app.ui;

import android.view.View;

import com.obtevan.myandroidauto.PhoneDashActivity;

import functions.Function0;
import internal.LambdaBase;

public final class DashClickListener implements View.OnClickListener {
    public final int kind;
    public final LambdaBase target;

    public DashClickListener(int i, Function0 function0) {
        this.kind = i;
        // The constructor casts the callback to LambdaBase, so a Function0 that is not a
        // LambdaBase fails here with a ClassCastException rather than at click time.
        this.target = (LambdaBase) function0;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                ((Function0) this.target).invoke();
                return;
            case 1:
                int i = PhoneDashActivity.UNSET_FLAG;
                ((Function0) this.target).invoke();
                return;
            default:
                int i2 = PhoneDashActivity.UNSET_FLAG;
                ((Function0) this.target).invoke();
                return;
        }
    }
}
