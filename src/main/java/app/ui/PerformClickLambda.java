/*
 * A no-argument callback that clicks the stored image button from code, which runs that button's
 * own click listener again; both modes behave the same. MultiClickListener passes one to
 * showSlideshowSettings so the layout click can be repeated.
 */
package app.ui;

import android.widget.ImageButton;

public final class PerformClickLambda extends I1.e_2 implements H1.a_2 {
    public final int mode;
    public final ImageButton button;
    public PerformClickLambda(ImageButton button, int mode) {
        super();
        this.mode = mode;
        this.button = button;
    }

    @Override
    public final Object a() {
        switch (mode) {
            case 0: {
                ImageButton imageButton = button;

                imageButton.performClick();
                return z1.f_2.a;
            }
            default: {
                ImageButton imageButton = button;

                imageButton.performClick();
                return z1.f_2.a;
            }
        }
    }
}
