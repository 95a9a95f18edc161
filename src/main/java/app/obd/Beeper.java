/*
 * Synthesizes short 16-bit mono tones and plays each one once through its own static AudioTrack.
 * After each clip, it posts follow-up work for that track to the main thread.
 */
package app.obd;

import app.runnables.DispatchRunnable;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class Beeper {
    public static final Handler handler;

    /**
     * Both sounds wrap a BeepSequence constant, whose invoke() produces the samples for that pattern.
     */
    public static final Lazy alertSound = LazyKt.lazy(BeepSequence.ALERT);

    public static final Lazy chimeSound = LazyKt.lazy(BeepSequence.CHIME);

    static {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        handler = mainHandler;
    }

    // Sine tone sampled at 22050 Hz with a short fade in and out
    public static final short[] synthesizeTone(double frequency, double duration) {
        short sample;
        int sampleCount = (int) (22050 * duration);
        short[] samples = new short[sampleCount];
        for (int index = 0; index < sampleCount; index++) {
            double position = index;
            double sampleRate = 22050;
            double remaining = (sampleCount - 1) - index;
            double fadeLength = 330;
            // Peak amplitude is 0.35 of full scale (about 11468), times a linear envelope over 330
            // samples at each end. For 1984 samples, the first and last samples are 0 and index
            // 165 gets half amplitude.
            sample = (short) (Math.sin(6.283185307179586d * frequency * position / sampleRate) * Math.min(1.0d, Math.min(position / fadeLength, remaining / fadeLength)) * 0.35d * 32767);
            samples[index] = sample;
        }
        return samples;
    }

    public static void play(short[] samples) {
        try {
            // Sets media usage, sonification content, 16-bit PCM, mono output and static mode. The
            // buffer is exactly two bytes per sample, so the whole clip is written before play()
            // starts it.
            AudioTrack track = new AudioTrack.Builder().setAudioAttributes(new AudioAttributes.Builder().setUsage(1).setContentType(4).build()).setAudioFormat(new AudioFormat.Builder().setEncoding(2).setSampleRate(22050).setChannelMask(4).build()).setTransferMode(0).setBufferSizeInBytes(samples.length * 2).build();
            track.write(samples, 0, samples.length);
            track.play();
            // The delay is the clip length in milliseconds plus 200. For example, 1984 samples
            // give 89 + 200 = 289 ms.
            handler.postDelayed(new DispatchRunnable(20, track), ((((long) samples.length) * 1000) / 22050) + 200);
        } catch (Exception e) {
            // Any failure is only logged, so callers never see an exception from play.
            Log.w("Beeper", "Could not play the warning beep", e);
        }
    }
}
