/*
 * Builds each warning cue as one 16-bit mono sample array by joining sine tones and silent gaps,
 * and plays it. Each array is made once, on first use, and reused. Every call to `play` creates
 * its own static AudioTrack, writes the whole array, starts it, and posts a release to the main
 * looper timed for the end of playback. Failures are logged and never reach the caller.
 */
package com.obtevan.myandroidauto.obd

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

/**
 * Plays the two warning cues, synthesised in code rather than loaded from sound files.
 */
object Beeper {

    /**
     * Synthesis and the AudioTrack format both use this rate, so durations and pitches are only
     * correct while the two match.
     */
    private const val RATE = 22050

    /**
     * Bound to the main looper, so the delayed release runs on the main thread whichever thread
     * called play.
     */
    private val handler = Handler(Looper.getMainLooper())

    /** Speed warning cue, built on first use. */
    private val speedSamples by lazy {
        // Each segment holds rate × seconds samples. For example, 0.2 s is 4410 samples. The `+`
        // operator joins the arrays in order.
        tone(880.0, 0.2) + silence(0.07) + tone(880.0, 0.2) + silence(0.28) +
            tone(1176.0, 0.2) + silence(0.07) + tone(784.0, 0.2)
    }

    /** Mileage warning cue, built on first use. */
    private val mileageSamples by lazy {
        tone(500.0, 0.3) + silence(0.08) + tone(700.0, 0.3)
    }

    fun speed() = play(speedSamples)

    /** Plays the mileage warning cue. */
    fun mileage() = play(mileageSamples)

    /**
     * A static-mode track must have its data written before play. The buffer size is twice the
     * sample count because each 16-bit sample takes two bytes.
     */
    private fun play(samples: ShortArray) {
        try {
            val track = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build(),
                )
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(samples.size * 2)
                .build()
            track.write(samples, 0, samples.size)
            track.play()
            // Release the track shortly after the samples have played out.
            val ms = samples.size * 1000L / RATE + 200L
            handler.postDelayed({
                try {
                    track.release()
                } catch (e: Exception) {
                }
            }, ms)
        } catch (e: Exception) {
            Log.w("Beeper", "Could not play the warning beep", e)
        }
    }

    /** A sine tone with a short fade-in/out, so it never clicks. */
    private fun tone(hz: Double, seconds: Double): ShortArray {
        val n = (RATE * seconds).toInt()
        val buf = ShortArray(n)
        val fade = 330.0
        for (i in 0 until n) {
            // The gain ramps linearly over 330 samples at each end, so it is 0 at i = 0 and 0.5 at
            // i = 165. A tone shorter than 660 samples never reaches full gain.
            val env = min(1.0, min(i / fade, (n - 1 - i) / fade))
            val s = sin(2 * PI * hz * i / RATE)
            // The 0.35 factor caps peaks at about 11468, well inside the 16-bit range.
            buf[i] = (s * env * 0.35 * Short.MAX_VALUE).toInt().toShort()
        }
        return buf
    }

    /**
     * A new ShortArray is filled with zeros, so this is silence of the given length.
     */
    private fun silence(seconds: Double) = ShortArray((RATE * seconds).toInt())
}
