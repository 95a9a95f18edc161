/*
 * The slides: swipes turn the pages within their bounds, the numbers jump to a page, close finishes.
 */
package com.obtevan.myandroidauto;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives SlidesActivity through Robolectric, sending flings to its root view with the
 * ClockActivityTest helpers and checking its index field after each one, then taps a numbered
 * button and the close button.
 */
@RunWith(RobolectricTestRunner.class)
public class SlidesActivityTest {
    @Test
    public void swipesPageWithinBoundsAndCloseFinishes() {
        SlidesActivity slides = Robolectric.buildActivity(SlidesActivity.class).setup().get();
        View root = ((ViewGroup) slides.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(0, slides.index);
        // At index 0, a fling from 100 to 900 leaves the index at 0, since there is no page before
        // the first.
        ClockActivityTest.fling(root, 100, 900);
        assertEquals(0, slides.index);
        ClockActivityTest.fling(root, 900, 100);
        assertEquals(1, slides.index);
        assertTrue(ClockActivityTest.button(root, "2") != null);
        // Six flings from 900 to 100 would take index 1 to 7, but it stops at 4.
        for (int i = 0; i < 6; i++) ClockActivityTest.fling(root, 900, 100);
        assertEquals(4, slides.index);
        ClockActivityTest.fling(root, 100, 900);
        assertEquals(3, slides.index);
        ClockActivityTest.button(root, "1").performClick();
        // The jump from button "1" shows only after the main looper runs its posted work, and it
        // gives index 0.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, slides.index);
        ClockActivityTest.button(root, slides.getString(R.string.slides_close)).performClick();
        assertTrue(slides.isFinishing());
    }
}
