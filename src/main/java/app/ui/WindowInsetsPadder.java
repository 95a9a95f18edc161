/*
 * Pads a view so its content clears the system bars and display cutout, using the larger of the
 * bar and keyboard insets at the bottom.
 */
package app.ui;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

import kotlin.jvm.internal.Intrinsics;

public final class WindowInsetsPadder implements View.OnApplyWindowInsetsListener {
    @Override // android.view.View.OnApplyWindowInsetsListener
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        Intrinsics.checkNotNullParameter(view, "v");
        Intrinsics.checkNotNullParameter(windowInsets, "insets");
        Insets insets = windowInsets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        Intrinsics.checkNotNullExpressionValue(insets, "getInsets(...)");
        Insets insets2 = windowInsets.getInsets(WindowInsets.Type.ime());
        Intrinsics.checkNotNullExpressionValue(insets2, "getInsets(...)");
        // Taking the max means an open keyboard, e.g. 800 px against a 48 px bar, pushes content
        // up by 800 rather than by the sum.
        view.setPadding(insets.left, insets.top, insets.right, Math.max(insets.bottom, insets2.bottom));
        // The insets are returned unconsumed, so child views still receive them.
        return windowInsets;
    }
}
