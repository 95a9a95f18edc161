/*
 * Mirrors the phone screen into a video encoder sized for the most constrained connected car
 * client. start() reads the real display size, sets mirroring and calls restartEncoder.
 * restartEncoder scales the source into pictureSize, builds a VideoEncoder and points a
 * MediaProjection virtual display at its surface before releasing the previous encoder. When a
 * client connects or a size changes, pictureSize is recomputed and restartEncoder runs again with
 * the stored source size, posted through the main-looper handler.
 */
package app.carlink.media;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.obtevan.myandroidauto.carlink.CarLinkService;

import java.nio.ByteBuffer;
import java.util.concurrent.CopyOnWriteArrayList;

import app.util.Pair2;

/** Captures the phone's screen and streams it to the car to draw on its own display. */
public final class ScreenMirror {

    public final CarLinkService service;
    public final MediaProjection projection;

    /** Connected clients; the one with the smallest picture area decides the picture size. */
    public final CopyOnWriteArrayList<MirrorClient> clients = new CopyOnWriteArrayList<>();
    public VirtualDisplay virtualDisplay;
    public final Handler handler;
    /**
     * Most recent packed frame, handed at once to a client that joins without changing the picture
     * size.
     */
    public volatile byte[] latestFrame;
    public volatile boolean mirroring;

    /**
     * Target size as width then height; it stays as it is while no client is connected.
     */
    public Pair2 pictureSize = new Pair2(1024, 600);
    /**
     * Cap used by selectPictureSize; lowered once to 1920x1080 when an encoder cannot be built
     * above 1920 wide.
     */
    public Pair2 maxPictureSize = new Pair2(2560, 1440);
    public int sourceWidth;
    public int sourceHeight;
    public volatile VideoEncoder encoder;

    public final DisplayManager displayManager;
    public final RotationListener displayListener;

    public ScreenMirror(CarLinkService service, MediaProjection projection) {
        this.service = service;
        this.projection = projection;
        handler = new Handler(Looper.getMainLooper());
        displayManager = service.getSystemService(DisplayManager.class);
        displayListener = new RotationListener(this);
    }

    /** Prefixes the data with a flags byte, its length and a timestamp. */
    public static byte[] packFrame(ScreenMirror mirror, int flags, long ptsUs, byte[] data) {
        // 13 header bytes: one flag byte, a 4-byte length and an 8-byte timestamp, big-endian by
        // ByteBuffer default; 100 data bytes give a 113-byte array.
        return ByteBuffer.allocate(data.length + 13)
                .put((byte) flags).putInt(data.length).putLong(ptsUs).put(data).array();
    }

    /** Called when a car client connects. A non-positive width or height falls back
     *  to 1024 or 600 respectively. */
    public final MirrorClient addClient(int width, int height) {
        // Sizes are turned to landscape: 600x1024 and 1024x600 both give a 1024x600 client.
        int pictureWidth = width > 0 ? Math.max(width, height) : 1024;
        int pictureHeight = height > 0 ? Math.min(width > 0 ? width : 1024, height) : 600;
        MirrorClient client = new MirrorClient(this, pictureWidth, pictureHeight);
        clients.add(client);
        // A new size is applied later on the main thread, which rebuilds the encoder; otherwise
        // the cached frame lets the client show something at once.
        if (!selectPictureSize().equals(pictureSize)) {
            handler.post(() -> updatePictureSize());
        } else {
            byte[] frame = latestFrame;
            if (frame != null) {
                client.enqueue(frame);
            }
        }
        // A key frame is requested either way so the new client gets a frame it can start decoding
        // from.
        VideoEncoder current = encoder;
        if (current != null) current.requestKeyFrame();
        return client;
    }

    /** The client with the smallest picture area wins, capped at maxPictureSize.
     *  Without clients the current picture size stays. */
    public final Pair2 selectPictureSize() {
        MirrorClient minimal = null;
        for (MirrorClient c : clients) {
            // Compares clientId * priority products; on a tie the earlier client stays. Clients of
            // 1280x720 and 800x480 give 921600 against 384000, so 800x480 wins.
            if (minimal == null || c.clientId * c.priority < minimal.clientId * minimal.priority) {
                minimal = c;
            }
        }
        if (minimal == null) return pictureSize;
        // Each axis is capped separately: 3000x1600 becomes 2560x1440 under the default cap.
        return new Pair2(Math.min(minimal.clientId, ((Number) maxPictureSize.first).intValue()),
                Math.min(minimal.priority, ((Number) maxPictureSize.second).intValue()));
    }

    /** Recompute after clients connect, disconnect, or desire a different size. */
    public final void updatePictureSize() {
        if (!mirroring) return;
        Pair2 newSize = selectPictureSize();
        if (newSize.equals(pictureSize)) return;
        pictureSize = newSize;
        Log.i("ScreenMirror", "Picture sized for " + newSize.first + "x" + newSize.second);
        restartEncoder(sourceWidth, sourceHeight);
    }

    /** Real size of the phone's default display. */
    public final Pair2 getDisplaySize() {
        DisplayMetrics metrics = new DisplayMetrics();
        displayManager.getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(metrics);
        return new Pair2(metrics.widthPixels, metrics.heightPixels);
    }

    public final void start() {
        Pair2 size = getDisplaySize();
        int width = ((Number) size.first).intValue();
        int height = ((Number) size.second).intValue();

        // Set before the first encoder is built, so size updates posted from now on are not
        // dropped.
        mirroring = true;
        restartEncoder(width, height);
        displayManager.registerDisplayListener(displayListener, handler);
        Log.i("ScreenMirror", "Mirroring the phone screen to the car");
    }

    public final void restartEncoder(int width, int height) {
        Pair2 size = this.pictureSize;
        int pictureWidth = ((Number) size.first).intValue();
        int pictureHeight = ((Number) size.second).intValue();

        // Scale down to fit the picture size, with its axes swapped for a portrait source.
        float scale = Math.min(1.0f, (height > width)
                ? Math.min((float) pictureHeight / width, (float) pictureWidth / height)
                : Math.min((float) pictureWidth / width, (float) pictureHeight / height));
        // scale is at most 1, so the source is only shrunk. A 1080x2400 portrait source into
        // 1024x600 gives scale = min(600/1080, 1024/2400) ≈ 0.427, so 1080 * 0.427 / 16 ≈ 28.8
        // goes to b_2.I; multiplying by 16 keeps each encoded side a multiple of 16, and never
        // below 16.
        int encodeWidth = Math.max(16, android.support.v4.media.session.b_2.I(width * scale / 16.0f) * 16);
        int encodeHeight = Math.max(16, android.support.v4.media.session.b_2.I(height * scale / 16.0f) * 16);
        int dpi = Math.max(80, android.support.v4.media.session.b_2.I(
                service.getResources().getDisplayMetrics().densityDpi * scale));

        VideoEncoder oldEncoder = encoder;
        if (oldEncoder != null) oldEncoder.pendingKeyFrame = true;

        VideoEncoder newEncoder;
        try {
            newEncoder = new VideoEncoder(this, encodeWidth, encodeHeight, width, height);
        } catch (Exception e) {
            Log.w("ScreenMirror", "Encoder failed at " + encodeWidth + "x" + encodeHeight, e);
            // Only a failure above 1920 wide retries: the cap drops to 1920x1080, pictureSize is
            // clamped into it and the old encoder's flag is reset. The recursive call cannot reach
            // this branch again, so at most one retry comes before the rethrow.
            if (((Number) maxPictureSize.first).intValue() > 1920) {
                maxPictureSize = new Pair2(1920, 1080);
                pictureSize = new Pair2(
                        Math.min(((Number) pictureSize.first).intValue(), ((Number) maxPictureSize.first).intValue()),
                        Math.min(((Number) pictureSize.second).intValue(), ((Number) maxPictureSize.second).intValue()));
                if (oldEncoder != null) oldEncoder.pendingKeyFrame = false;
                restartEncoder(width, height);
                return;
            }
            throw e;
        }

        // Source size is stored only once an encoder exists, for reuse by updatePictureSize.
        sourceWidth = width;
        sourceHeight = height;
        VirtualDisplay display = virtualDisplay;
        if (display == null) {
            virtualDisplay = projection.createVirtualDisplay("myCarConnect-mirror",
                    encodeWidth, encodeHeight, dpi, 0,
                    newEncoder.surface, null, handler);
        } else {
            display.setSurface(newEncoder.surface);
            display.resize(encodeWidth, encodeHeight, dpi);
        }
        encoder = newEncoder;
        // The old encoder is released only after the display has moved to the new surface and the
        // new encoder is published.
        if (oldEncoder != null) oldEncoder.release();
    }
}
