/*
 * Encodes the mirrored screen as H.264 from an input surface and fans each encoded frame out to
 * the mirror's clients. The constructor configures and starts the codec and a worker thread named
 * mirror-encoder. dispatchFrame drives simple rate control: when any client's queue is too large
 * it drops that backlog, requests a key frame and cuts bitrate by 30%, and it raises bitrate by
 * 20% again after quiet periods. release clears the running flag, waits briefly for the thread,
 * then stops and releases the codec and surface.
 */
package app.carlink.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Surface;

import android.support.v4.media.session.MiscUtils;

import app.runnables.DispatchRunnable;

import runtime.Intrinsics;

import java.util.concurrent.CopyOnWriteArrayList;

public final class VideoEncoder {
    public final int width;
    public final int height;
    public final int frameRate;
    public final int extraParam;
    public final MediaCodec codec;
    public final Surface inputSurface;
    public final int maxBitrate;
    public int bitrate;
    public final Thread encoderThread;
    public volatile boolean running;
    public long lastDropMs;
    public long lastRaiseMs;
    public volatile boolean pendingKeyFrame;
    public final ScreenMirror mirror;

    public VideoEncoder(ScreenMirror screenMirror, int width, int height, int frameRate, int extraParam) {
        try {
            this.mirror = screenMirror;
            this.width = width;
            this.height = height;
            this.frameRate = frameRate;
            this.extraParam = extraParam;
            MediaCodec created = MediaCodec.createEncoderByType("video/avc");
            Intrinsics.checkNotNullExpressionValue(created, "createEncoderByType(...)");
            this.codec = created;
            this.running = true;
            // Ceiling bitrate is width×height×30×0.12, clamped to 400000..12000000; 1280×720 gives
            // 3,317,760 bits per second.
            this.maxBitrate = MiscUtils.coerceInInt((int) (((float) (width * height * 30)) * 0.12f), 400000, 12000000);
            this.bitrate = this.maxBitrate;
            try {
                // The first attempt sets profile and level; if the codec rejects that, it is reset
                // and configured again without them.
                this.codec.configure(createFormat(true), null, null, 1);
            } catch (Exception unused) {
                this.codec.reset();
                this.codec.configure(createFormat(false), null, null, 1);
            }
            Surface createInputSurface = this.codec.createInputSurface();
            Intrinsics.checkNotNullExpressionValue(createInputSurface, "createInputSurface(...)");
            this.inputSurface = createInputSurface;
            this.codec.start();
            Thread it = new Thread(new DispatchRunnable(18, this), "mirror-encoder");
            it.start();
            this.encoderThread = it;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final MediaFormat createFormat(boolean highQuality) {
        MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", this.width, this.height);
        // Counts 16×16 macroblocks, rounding down, to choose the level below.
        int macroblocks = (this.width / 16) * (this.height / 16);
        mediaFormat.setInteger("color-format", 2130708361);
        mediaFormat.setInteger("bitrate", this.maxBitrate);
        mediaFormat.setInteger("frame-rate", 30);
        mediaFormat.setInteger("i-frame-interval", 2);
        mediaFormat.setLong("repeat-previous-frame-after", 250000L);
        mediaFormat.setInteger("priority", 0);
        if (Build.VERSION.SDK_INT >= 29) {
            mediaFormat.setFloat("max-fps-to-encoder", 30.0f);
            mediaFormat.setInteger("prepend-sps-pps-to-idr-frames", 1);
        }
        if (Build.VERSION.SDK_INT >= 30) {
            mediaFormat.setInteger("low-latency", 1);
        }
        if (highQuality) {
            mediaFormat.setInteger("profile", 1);
            // Example: 1280×720 is 80×45 = 3600 macroblocks and gets 512; 1920×1080 is 120×67 =
            // 8040 and gets 4096.
            int it = macroblocks <= 3600 ? 512 : macroblocks <= 8192 ? 4096 : 32768;
            mediaFormat.setInteger("level", it);
        }
        return mediaFormat;
    }

    public final void requestKeyFrame() {
        try {
            MediaCodec codec = this.codec;
            Bundle params = new Bundle();
            params.putInt("request-sync", 0);
            codec.setParameters(params);
        } catch (Exception unused) {
        }
    }

    public final void dispatchFrame(boolean keyFrame, long presentationTimeUs, byte[] data) {
        long now = SystemClock.elapsedRealtime();
        // With no clients, nothing is packed and rate control does not run.
        if (this.mirror.clients.isEmpty()) {
            return;
        }

        // Packs the frame once with tag 2 for a key frame or 3 otherwise, and the same bytes are
        // queued for every client.
        byte[] packed = ScreenMirror.packFrame(this.mirror, keyFrame ? 2 : 3, presentationTimeUs, data);
        boolean dropped = false;

        for (MirrorClient client : (CopyOnWriteArrayList<MirrorClient>) this.mirror.clients) {
            // a client that fell behind loses its backlog and waits for the next key frame
            if (client.queuedBytes > Math.max(49152, this.bitrate / 8 / 2) || client.packetQueue.size() > 15) {
                client.packetQueue.clear();
                synchronized (client) {
                    client.queuedBytes = 0;
                }
                dropped = true;
                // After a drop the client waits for a key frame again, so it never decodes a frame
                // whose references were dropped.
                client.open = true;
            }

            // Once a key frame is queued, open is cleared and later delta frames flow until the
            // next drop.
            if (!client.open || keyFrame) {
                client.open = false;
                client.enqueue(packed);
            }
        }

        if (dropped) {
            requestKeyFrame();
            this.lastDropMs = now;
            // Each drop multiplies bitrate by 0.7 but never goes below 400000.
            setBitrate(Math.max(400000, (int) (this.bitrate * 0.7)));
        } else if (this.bitrate < this.maxBitrate && now - this.lastDropMs > 10000L && now - this.lastRaiseMs > 5000L) {
            this.lastRaiseMs = now;
            setBitrate(Math.min(this.maxBitrate, (int) (this.bitrate * 1.2)));
        }
    }

    public final void setBitrate(int bitrate) {
        // Repeated identical values skip the codec call; the field is updated before the call, so
        // it changes even if the codec rejects it.
        if (bitrate == this.bitrate) {
            return;
        }
        this.bitrate = bitrate;
        try {
            MediaCodec codec = this.codec;
            Bundle params = new Bundle();
            params.putInt("video-bitrate", bitrate);
            codec.setParameters(params);
        } catch (Exception e) {
        }
    }

    public final void release() {
        this.running = false;
        try {
            // Waits at most 500 ms for the encoder thread; stopping and releasing then go ahead
            // even if it has not finished.
            this.encoderThread.join(500L);
        } catch (InterruptedException e) {
        }
        try {
            this.codec.stop();
        } catch (Exception e) {
        }
        try {
            this.codec.release();
        } catch (Exception e) {
        }
        try {
            this.inputSurface.release();
        } catch (Exception e) {
        }
    }

    // rethrows any exception from the codec setup without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
