/*
 * Forwards a view click to a stored no-argument callback. All three kind values invoke that same
 * callback, so kind only selects which branch runs.
 */
package app.ui;

import android.view.View;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class DashClickListener implements View.OnClickListener {
    public final int kind;
    public final Lambda target;

    public DashClickListener(int i, Function0 function0) {
        this.kind = i;
        // The constructor casts the callback to Lambda, so a Function0 that is not a
        // Lambda fails here with a ClassCastException rather than at click time.
        this.target = (Lambda) function0;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                ((Function0) this.target).invoke();
                return;
            case 1:
                ((Function0) this.target).invoke();
                return;
            default:
                ((Function0) this.target).invoke();
                return;
        }
    }
}
