/*
 * A no-argument callback that clicks the stored image button from code, which runs that button's
 * own click listener again; both modes behave the same. MultiClickListener passes one to
 * showSlideshowSettings so the layout click can be repeated.
 */
package app.ui;

import android.widget.ImageButton;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class PerformClickLambda extends Lambda implements Function0 {
    public final int mode;
    public final ImageButton button;
    public PerformClickLambda(ImageButton button, int mode) {
        super(0);
        this.mode = mode;
        this.button = button;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0: {
                ImageButton imageButton = button;

                imageButton.performClick();
                return Unit.INSTANCE;
            }
            default: {
                ImageButton imageButton = button;

                imageButton.performClick();
                return Unit.INSTANCE;
            }
        }
    }
}
