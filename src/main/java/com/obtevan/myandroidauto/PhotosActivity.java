/*
 * A full-screen slideshow whose layout is built in code: a black frame, an idle background image,
 * two stacked photo views, a centred message and a round close button. loadNextPhoto starts a
 * PhotoLoader thread for currentIndex + 1, but only while visible is true and no load is in
 * progress, and it passes the longer screen side as the size. slideshowTask and hideCloseTask are
 * posted on a shared main-thread handler, and onStart and onStop toggle visible, which gates
 * loading.
 */
package com.obtevan.myandroidauto;

import I1.d;

import app.ui.PhotoLoader;
import app.ui.PhotosClickListener;
import app.ui.PhotosRunnable;

import app.carlink.media.SlideshowImages;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public final class PhotosActivity extends Activity {
    public TextView closeButton;

    /**
     * Holds one less than the photo to request. For example, a "start" extra of 3 gives
     * currentIndex 2, so the first load asks for index 3.
     */
    public int currentIndex = -1;
    public ImageView idleBackground;
    /**
     * Set true just before the loader thread starts, so later calls do not start a second load;
     * loadNextPhoto itself never clears it.
     */
    public boolean loading;

    public TextView message;

    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Two full-size views created with alpha 0 and stacked in the frame.
     */
    public ImageView[] photoViews;

    public final PhotosRunnable hideCloseTask = new PhotosRunnable(this, 0);

    public final PhotosRunnable slideshowTask = new PhotosRunnable(this, 1);

    public int frameIndex;

    public boolean visible;

    /**
     * Cancels any running animation on the button, makes it fully opaque, and re-arms
     * hideCloseTask for 4 seconds from now. Each call pushes the hide back, so repeated taps keep
     * the button showing.
     */
    public final void showCloseButton() {
        View decorView = this.closeButton;
        if (decorView == null) {
            d.h("close");
            throw null;
        }
        decorView.animate().cancel();
        View decorView2 = this.closeButton;
        if (decorView2 == null) {
            d.h("close");
            throw null;
        }
        decorView2.setAlpha(1.0f);
        this.handler.removeCallbacks(this.hideCloseTask);
        this.handler.postDelayed(this.hideCloseTask, 4000);
    }

    public final void loadNextPhoto() {
        // Removing any pending slideshowTask first means a timed call and a direct call cannot
        // both start a load.
        this.handler.removeCallbacks(this.slideshowTask);
        if (this.visible && !this.loading) {
            Object value = SlideshowImages.INSTANCE;
            String baseUrl = SlideshowImages.getBaseUrl(this);
            // With no base URL, the method shows a message and starts nothing. loading stays
            // false, so a later call can try again.
            if (baseUrl.length() == 0) {
                TextView textView = this.message;
                if (textView != null) {
                    textView.setText(getString(2131362200));
                    return;
                } else {
                    d.h("message");
                    throw null;
                }
            }
            int i = this.currentIndex + 1;
            Resources resources = getResources();
            // Passes the longer side, so a 1080×2400 screen gives 2400 in portrait and also in
            // landscape (2400×1080).
            int i2 = resources.getDisplayMetrics().widthPixels;
            Resources resources2 = getResources();
            int i3 = resources2.getDisplayMetrics().heightPixels;
            this.loading = true;
            new Thread(new PhotoLoader(this, i, i2 < i3 ? i3 : i2)).start();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // getIntExtra defaults to 0, so without a "start" extra currentIndex is -1 and the first
        // request is index 0.
        this.currentIndex = intent.getIntExtra("start", 0) - 1;
        getWindow().addFlags(128);
        float density = getResources().getDisplayMetrics().density;
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setBackgroundColor(-16777216);
        ImageView backgroundImage = new ImageView(this);
        backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        backgroundImage.setImageResource(2131099856);
        frameLayout.addView(backgroundImage, new FrameLayout.LayoutParams(-1, -1));
        this.idleBackground = backgroundImage;
        ImageView[] imageViewArr = new ImageView[2];
        // The photo views are added after the background, so they draw over it, and before the
        // message and close button, which stay on top.
        for (int i = 0; i < 2; i++) {
            ImageView imageView = new ImageView(this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setAlpha(0.0f);
            frameLayout.addView(imageView, new FrameLayout.LayoutParams(-1, -1));
            imageViewArr[i] = imageView;
        }
        this.photoViews = imageViewArr;
        TextView textView = new TextView(this);
        textView.setTextColor(-7431517);
        textView.setTextSize(18.0f);
        textView.setGravity(17);
        textView.setShadowLayer(6.0f, 0.0f, 0.0f, -16777216);
        frameLayout.addView(textView, new FrameLayout.LayoutParams(-1, -1));
        this.message = textView;
        TextView textView2 = new TextView(this);
        textView2.setText("✕");
        textView2.setTextSize(22.0f);
        textView2.setGravity(17);
        textView2.setTextColor(-1);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(1);
        gradientDrawable.setColor(1712987942);
        gradientDrawable.setStroke((int) (1 * density), 1728053247);
        textView2.setBackground(gradientDrawable);
        textView2.setOnClickListener(new PhotosClickListener(this, 0));
        // A 48 dp square placed 36 dp from the top and 16 dp from the right, with dp scaled by
        // density; at density 2.75 the square is 132 px wide.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) (48 * density), (int) (density * 48), 8388661);
        layoutParams.topMargin = (int) (36 * density);
        layoutParams.rightMargin = (int) (16 * density);
        frameLayout.addView(textView2, layoutParams);
        this.closeButton = textView2;
        frameLayout.setOnClickListener(new PhotosClickListener(this, 1));
        setContentView(frameLayout);
        // Showing the button here arms its first hide, 4 seconds after creation.
        showCloseButton();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // visible must be set before loadNextPhoto, which does nothing while visible is false.
        this.visible = true;
        loadNextPhoto();
    }

    @Override
    public final void onStop() {
        this.visible = false;
        // Cancels pending timed loads; a loader thread that is already running is not stopped
        // here.
        this.handler.removeCallbacks(this.slideshowTask);
        super.onStop();
    }
}
