/*
 * Stand-in for androidx.core's ViewCompat: only its UnhandledKeyEventManager, the per-view record (kept in a
 * view tag) of older Android's unhandled-key dispatch: the views holding unhandled-key listeners, the view
 * that captured each key code, and the last event dispatched, so a repeat is seen. (Package-private in the
 * library; public with public fields here, as the app's dispatch code outside the package fills it.)
 */
package androidx.core.view;

import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public class ViewCompat {
    protected ViewCompat() {
    }

    public static class UnhandledKeyEventManager {
        public WeakHashMap<View, Boolean> capturedViews;
        public SparseArray<WeakReference<View>> capturedKeys;
        public WeakReference<KeyEvent> lastEvent;

        public UnhandledKeyEventManager() {
        }
    }
}
