/*
 * Full-screen slides that walk through what the app does, one page at a time. A horizontal fling
 * (SlideGestureListener through GestureTouchListener) turns the page; goToPage keeps the index
 * within the pages, so a fling past the first or the last page does nothing. The dots jump to a
 * page through SlideScrollRunnable, which slides the page in from the side it comes from. The close
 * button finishes (ActionClickListener2 kind 4).
 */
package com.obtevan.myandroidauto;

import android.app.Activity;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.ActionClickListener2;
import app.ui.GestureTouchListener;
import app.ui.SlideGestureListener;
import app.ui.SlideScrollRunnable;

public final class SlidesActivity extends Activity {
    /** Each page's title and text. */
    private static final int[][] PAGES = {
            {R.string.slides_1_title, R.string.slides_1_text},
            {R.string.slides_2_title, R.string.slides_2_text},
            {R.string.slides_3_title, R.string.slides_3_text},
            {R.string.slides_4_title, R.string.slides_4_text},
            {R.string.slides_5_title, R.string.slides_5_text},
    };
    /** How far, in dp, a page slides in per page it moves. */
    private static final int SLIDE_DP = 300;

    /** The page shown. */
    public int index;
    private LinearLayout page;
    private TextView title;
    private TextView text;
    private TextView number;
    private float density;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        density = getResources().getDisplayMetrics().density;
        int padding = (int) (24 * density);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(-15658735);

        page = new LinearLayout(this);
        page.setOrientation(1);
        page.setGravity(Gravity.CENTER);
        page.setPadding(padding, padding, padding, padding);
        title = new TextView(this);
        title.setTextColor(-1);
        title.setTextSize(30.0f);
        title.setGravity(Gravity.CENTER);
        page.addView(title);
        text = new TextView(this);
        text.setTextColor(-3355444);
        text.setTextSize(18.0f);
        text.setGravity(Gravity.CENTER);
        text.setPadding(0, padding, 0, 0);
        page.addView(text);
        root.addView(page, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout dots = new LinearLayout(this);
        dots.setGravity(Gravity.CENTER);
        for (int i = 0; i < PAGES.length; i++) {
            Button dot = new Button(this);
            dot.setText(String.valueOf(i + 1));
            dot.setTextColor(-1);
            dot.setBackground(null);
            int target = i;
            dot.setOnClickListener(view -> root.post(new SlideScrollRunnable(this, target, (index - target) * SLIDE_DP, density)));
            dots.addView(dot);
        }
        root.addView(dots, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

        number = new TextView(this);
        number.setTextColor(-5592406);
        number.setPadding(padding, padding, padding, padding);
        root.addView(number, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START));
        Button close = new Button(this);
        close.setText(R.string.slides_close);
        close.setAllCaps(false);
        close.setTextColor(-1);
        close.setBackground(null);
        close.setOnClickListener(new ActionClickListener2(4, this));
        root.addView(close, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));

        GestureDetector swipe = new GestureDetector(this, new SlideGestureListener(density, this));
        root.setOnTouchListener(new GestureTouchListener(swipe, 1));
        setContentView(root);
        showPage(0.0f);
    }

    /** Turns to page i; a page outside the slides is ignored. */
    public void goToPage(int i) {
        if (i < 0 || i >= PAGES.length || i == index) {
            return;
        }
        new SlideScrollRunnable(this, i, (index - i) * SLIDE_DP, density).run();
    }

    /** Shows the page at index, sliding it in from offset pixels to its place. */
    public void showPage(float offset) {
        title.setText(PAGES[index][0]);
        text.setText(PAGES[index][1]);
        number.setText(getString(R.string.slides_page, index + 1, PAGES.length));
        page.animate().cancel();
        page.setTranslationX(offset);
        page.setAlpha(offset == 0.0f ? 1.0f : 0.0f);
        page.animate().translationX(0.0f).alpha(1.0f).setDuration(250L).start();
    }
}
