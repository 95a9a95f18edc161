/*
 * Full-screen slideshow that loads numbered images from SlideshowImages on a background thread and
 * animates them in on the main thread. onStart sets running and calls next. next fetches slide
 * index + 1, hands a decoded bitmap to show, and re-posts itself through advance. onStop clears
 * running and the pending advance, and results from a thread still in flight are dropped. A splash
 * covers the screen until the first slide arrives.
 */
package com.obtevan.myandroidauto

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import app.carlink.media.SlideshowImages

class PhotosActivity : Activity() {
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var views: Array<ImageView>
    private lateinit var message: TextView
    private lateinit var close: TextView
    private lateinit var splash: ImageView
    /**
     * Index in views of the image on top; show fills the other one and then flips this.
     */
    private var front = 0
    /**
     * Number of the last slide attempted, whether or not it loaded.
     */
    private var index = -1
    /**
     * True while a background load is in flight, so overlapping next calls do nothing.
     */
    private var loading = false
    private var running = false
    private val hideClose = Runnable { close.animate().alpha(0f).setDuration(400).start() }
    private val advance = Runnable { next() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With start 5, index becomes 4 and the first request is slide 5; a missing extra starts
        // at 0.
        index = (intent.getIntExtra(EXTRA_START, 0)) - 1 // first slide shows the start image
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val density = resources.displayMetrics.density
        val root = FrameLayout(this)
        root.setBackgroundColor(Color.BLACK)
        splash = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP; setImageResource(R.drawable.splash_car) }
        root.addView(splash, FrameLayout.LayoutParams(-1, -1))
        // Two stacked views act as a double buffer so the new slide can animate over the old one.
        views = Array(2) {
            ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER; alpha = 0f }
                .also { root.addView(it, FrameLayout.LayoutParams(-1, -1)) }
        }
        message = TextView(this).apply {
            setTextColor(0xFF8E9AA3.toInt()); textSize = 18f; gravity = Gravity.CENTER
            setShadowLayer(6f, 0f, 0f, Color.BLACK)
        }
        root.addView(message, FrameLayout.LayoutParams(-1, -1))
        close = TextView(this).apply {
            text = "✕"; textSize = 22f; gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL; setColor(0x661A1F26); setStroke((1 * density).toInt(), 0x66FFFFFF)
            }
            setOnClickListener { finish() }
        }
        val size = (48 * density).toInt()
        root.addView(
            close, FrameLayout.LayoutParams(size, size, Gravity.TOP or Gravity.END).apply {
                topMargin = (36 * density).toInt(); rightMargin = (16 * density).toInt()
            }
        )
        // Tap anywhere brings the close button back for a few seconds.
        root.setOnClickListener { showClose() }
        setContentView(root)
        showClose()
    }

    private fun showClose() {
        close.animate().cancel()
        close.alpha = 1f
        // Removing first restarts the four-second countdown instead of letting an earlier hide
        // fire early.
        handler.removeCallbacks(hideClose)
        handler.postDelayed(hideClose, 4000)
    }

    override fun onStart() {
        super.onStart()
        running = true
        next()
    }

    override fun onStop() {
        running = false
        handler.removeCallbacks(advance)
        super.onStop()
    }

    private fun next() {
        // Clearing any pending advance keeps onStart and scheduled calls from running two timers.
        handler.removeCallbacks(advance)
        if (!running || loading) return
        // Without a base URL nothing is scheduled, so the slideshow stays idle until the next
        // onStart.
        if (SlideshowImages.getBaseUrl(this).isEmpty()) {
            message.text = getString(R.string.photos_none)
            return
        }
        val i = index + 1
        // Passes the larger display side whatever the orientation, e.g. 2400 for a 1080x2400
        // screen.
        val px = resources.displayMetrics.widthPixels.coerceAtLeast(resources.displayMetrics.heightPixels)
        loading = true
        Thread {
            // Any exception while loading or decoding becomes null, as does a null byte array.
            val bmp = runCatching {
                SlideshowImages.loadBitmap(this, i, px)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            }.getOrNull()
            handler.post {
                // loading is cleared before the running check so a load finishing after onStop
                // can't block the next onStart.
                loading = false
                if (!running) return@post
                // index advances even on failure, so a bad slide is skipped, not retried.
                index = i
                if (bmp == null) {
                    // Starting from 0, failures at slides 0 to 3 stay silent; a failure at 4 with
                    // nothing on screen shows the none message.
                    if (i > 3) {
                        val shown = views.any { it.alpha != 0f }
                        if (!shown) message.text = getString(R.string.photos_none)
                    }
                    handler.postDelayed(advance, 2000) // unreadable or missing; try the next one
                    return@post
                }
                message.visibility = View.GONE
                // Only the first successful slide fades the splash; afterwards it is GONE and this
                // is skipped.
                if (splash.visibility == View.VISIBLE) {
                    splash.animate().alpha(0f).setDuration(600).withEndAction {
                        splash.visibility = View.GONE
                        splash.setImageDrawable(null)
                    }.start()
                }
                show(bmp)
                // The interval is floored at two seconds: a setting of 0 waits 2000 ms, 10 waits
                // 10000 ms.
                handler.postDelayed(advance, SlideshowImages.getInterval(this).coerceAtLeast(2) * 1000L)
            }
        }.start()
    }

    private fun show(bmp: Bitmap) {
        val img = views[1 - front]
        val old = views[front]
        img.animate().cancel()
        img.setImageBitmap(bmp)
        // Before layout a view's width is 0, so the display size sets the slide distance instead.
        val w = if (img.width > 0) img.width.toFloat() else resources.displayMetrics.widthPixels.toFloat()
        val h = if (img.height > 0) img.height.toFloat() else resources.displayMetrics.heightPixels.toFloat()
        // Alpha and transforms are reset because this view still holds its last animation's end
        // state; slides then start opaque, while zooms and the crossfade start transparent.
        img.alpha = 0f
        img.scaleX = 1f; img.scaleY = 1f; img.translationX = 0f; img.translationY = 0f
        when ((0..6).random()) { // random enter animation from the seven kinds
            1 -> { img.scaleX = 0.7f; img.scaleY = 0.7f }   // zoom in
            2 -> { img.scaleX = 1.3f; img.scaleY = 1.3f }   // zoom out
            3 -> { img.translationX = w; img.alpha = 1f }   // slide from right
            4 -> { img.translationX = -w; img.alpha = 1f }  // slide from left
            5 -> { img.translationY = h; img.alpha = 1f }   // slide from bottom
            6 -> { img.translationY = -h; img.alpha = 1f }  // slide from top
            else -> {} // 0 = crossfade
        }
        img.bringToFront()
        // Raised again so the new slide never covers the close button.
        close.bringToFront()
        img.animate().alpha(1f).scaleX(1f).scaleY(1f).translationX(0f).translationY(0f).setDuration(700)
            .setInterpolator(DecelerateInterpolator()).withEndAction {
                // The old view is hidden and emptied only once the new one fully covers it.
                old.alpha = 0f
                old.setImageDrawable(null)
            }.start()
        // Flipping now makes the next show target the view that just went underneath.
        front = 1 - front
    }

    companion object {
        const val EXTRA_START = "start"
    }
}
