/*
 * Records the sound other apps are playing, using the media projection, so it can be sent to the
 * car. startCapture builds a playback-capture config, opens a 48 kHz AudioRecord on it, starts
 * recording and then starts a named worker thread that holds this object. The recorder, the flags
 * and the listener list are shared with that thread.
 */
package app.carlink.media;

import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.os.Process;
import android.util.Log;

import app.runnables.DispatchRunnable;

import common.ApiCompat;

import java.util.concurrent.CopyOnWriteArrayList;

public final class AudioCapture {
    public final MediaProjection projection;
    /**
     * A copy-on-write list lets the capture thread iterate listeners while other threads add or
     * remove them.
     */
    public final CopyOnWriteArrayList listeners;
    public AudioRecord recorder;
    public Thread captureThread;
    public volatile boolean capturing;
    public volatile long lastUpdateMs;

    public AudioCapture(MediaProjection projection) {
        this.projection = projection;
        this.listeners = new CopyOnWriteArrayList<>();
    }

    public final void startCapture() {
        AudioCaptureHelper.prepare();
        // Adds usages through ApiCompat and the media-usage match to the projection builder, and
        // excludes this app's uid so its own playback is not captured back.
        AudioPlaybackCaptureConfiguration config = AudioCaptureHelper.matchMediaUsage(
                        ApiCompat.applyExtraUsage(ApiCompat.applyUsage(AudioCaptureHelper.newBuilder(this.projection))))
                .excludeUid(Process.myUid()).build();
        Intrinsics.checkNotNullExpressionValue(config, "build(...)");
        AudioFormat recordFormat = new AudioFormat.Builder().setEncoding(2).setSampleRate(48000).setChannelMask(12).build();
        int minBuffer = AudioRecord.getMinBufferSize(48000, 12, 2);
        // The buffer is twice the platform minimum but never below 38400 bytes, which is 200 ms of
        // 48 kHz 16-bit stereo (48000 × 2 × 2 × 0.2).
        this.recorder = new AudioRecord.Builder().setAudioFormat(recordFormat).setBufferSizeInBytes(Math.max(minBuffer * 2, 38400)).setAudioPlaybackCaptureConfig(config).build();
        // Recording starts and capturing is set before the worker thread starts, so the thread
        // begins with a live recorder and the flag already true.
        this.recorder.startRecording();
        this.capturing = true;
        Thread captureThread = new Thread(new DispatchRunnable(16, this), "phone-audio-capture");
        captureThread.start();
        this.captureThread = captureThread;
        Log.i("PhoneAudioCapture", "Capturing other apps' sound for the car");
    }
}
