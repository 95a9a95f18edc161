/*
 * Mirrors the phone's default display into an H.264 encoder through a MediaProjection virtual
 * display, and streams the encoded output to any number of readers. Each Client owns a packet
 * queue that it exposes as a blocking InputStream. The encoder's drain thread wraps every output
 * buffer in a 13-byte header and offers it to all clients. The encoder size follows the smallest
 * registered box and the phone's orientation: a rebuild retires the old Encoder, points the
 * display at the new one, and only then stops the old one. Config packets reset every queue, and
 * clients skip delta frames until a keyframe arrives.
 */
package com.obtevan.myandroidauto.carlink

import android.content.Context
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.projection.MediaProjection
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import android.view.Surface
import java.io.InputStream
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

/**
 * Mirrors the phone screen to the car: a VirtualDisplay draws the phone screen
 * straight into the H.264 encoder's input Surface, and the encoded packets are
 * fanned out to every watching [Client].
 *
 * The encoder is created at the phone size scaled into the watchers' box (rounded
 * to multiples of 16) and the VirtualDisplay is resized to it. Rotating the phone
 * rebuilds it at the new size.
 */
class ScreenMirror(
    private val context: Context,
    private val projection: MediaProjection,
) {

    /** One watcher of the mirror: its box size and its packet queue. */
    inner class Client(val boxW: Int, val boxH: Int) {
        /**
         * Filled by the drain thread through offer and emptied by whoever reads stream. It has no
         * bound of its own, so send polices its size.
         */
        val queue = LinkedBlockingQueue<ByteArray>()
        /**
         * Set by the stream's close or by stop. read checks it between polls, so a parked reader
         * returns -1 within about 500 ms.
         */
        @Volatile var closed = false
        /**
         * Starts true, so a new client gets only config until a keyframe arrives. It is set again
         * after every config and after every drop.
         */
        @Volatile var needKey = true
        /**
         * Running total of the bytes still waiting in queue. It rises on offer and falls when read
         * takes a packet, and send compares it with a lag threshold.
         */
        @Volatile var queuedBytes = 0

        /**
         * The counter is changed under the client's lock because += on a volatile field is not
         * atomic, and both the drain thread and the reader thread update it.
         */
        fun offer(packet: ByteArray) { queue.offer(packet); synchronized(this) { queuedBytes += packet.size } }
        /**
         * Used when a new config arrives or the client falls behind. The counter is zeroed with
         * the queue so the lag check starts over.
         */
        fun clear() { queue.clear(); synchronized(this) { queuedBytes = 0 } }

        /** An InputStream over this client's queued packets; ends once closed or mirroring stops. */
        val stream: InputStream = object : InputStream() {
            // Packet currently being handed out, and the read position inside it.
            private var current: ByteArray? = null
            private var pos = 0

            // Delegates to the bulk read. The byte is masked to 0..255 so that a 0xFF byte is not
            // mistaken for end of stream.
            override fun read(): Int {
                val b = ByteArray(1)
                if (read(b, 0, 1) < 0) return -1
                return b[0].toInt() and 0xFF
            }

            // Each call returns bytes from one packet only, so it may return fewer than len.
            // Example: with a 100-byte packet and len 64, the first call returns 64, the second
            // returns 36, and the third polls the next packet.
            override fun read(b: ByteArray, off: Int, len: Int): Int {
                while (true) {
                    current?.let { c ->
                        if (pos < c.size) {
                            val n = minOf(len, c.size - pos)
                            System.arraycopy(c, pos, b, off, n)
                            pos += n
                            return n
                        }
                    }
                    // End of stream is checked only once the current packet is used up, so a
                    // partly read packet is still finished.
                    if (closed || !isRunning) return -1
                    // The bounded wait lets closed and isRunning be rechecked. A timeout leaves
                    // current null and the loop tries again.
                    current = queue.poll(500, TimeUnit.MILLISECONDS)
                    current?.let { bytes -> synchronized(this@Client) { queuedBytes -= bytes.size } }
                    pos = 0
                }
            }

            override fun close() {
                closed = true
                // The refit is posted to the main thread because fitToWatchers and startEncoder
                // change main-thread state.
                clients.remove(this@Client)
                main.post { fitToWatchers() }
            }
        }
    }

    /**
     * Copy-on-write lets the drain thread iterate while other threads add or remove clients.
     */
    private val clients = CopyOnWriteArrayList<Client>()

    private val displays = context.getSystemService(DisplayManager::class.java)
    /**
     * Created by the first startEncoder and then reused; later rebuilds only swap its surface and
     * size.
     */
    private var display: VirtualDisplay? = null
    @Volatile private var encoder: Encoder? = null
    /** Last config packet, handed to clients that join without a refit. */
    @Volatile private var config: ByteArray? = null
    @Volatile
    var isRunning = false
        private set
    /** Last start's phone size — for detecting orientation flips on reconfigure. */
    private var shownW = 0
    /**
     * Set only after an encoder is built successfully. fitToWatchers rebuilds from these values
     * rather than reading the display again.
     */
    private var shownH = 0

    /** Box the picture is fitted into. */
    private var box: Pair<Int, Int> = CAR_W to CAR_H
    /** Ceiling on the encoder size; lowered to 1080p if the codec refuses a larger one. */
    private var cap: Pair<Int, Int> = MAX_W to MAX_H
    /**
     * Refits, display callbacks and the virtual display's callbacks all run on this handler.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Registers a watcher with its screen size (the car panel size when unknown).
     * If the smallest box changes, the picture is refitted; otherwise the current
     * config is queued for it. A keyframe is requested either way.
     */
    fun addClient(screenW: Int = 0, screenH: Int = 0): Client {
        // The box is stored landscape, with the longer side as boxW. Example: 600x1024 becomes
        // 1024x600.
        val client = Client(if (screenW > 0) maxOf(screenW, screenH) else CAR_W, if (screenH > 0) minOf(if (screenW > 0) screenW else CAR_W, screenH) else CAR_H)
        clients.add(client)
        // When the smallest box changes, the new encoder's config will reach this client anyway.
        // Otherwise it is given the latest config so it can decode the next keyframe.
        if (boxFor() != box) main.post { fitToWatchers() }
        else config?.let { client.offer(it) }
        // The client's needKey is true, so this keyframe request keeps it from waiting up to
        // KEY_EVERY_S for a picture.
        encoder?.requestKey()
        return client
    }

    /** Smallest watcher's box, clamped by the encode cap. */
    private fun boxFor(): Pair<Int, Int> {
        // The smallest box is chosen by area. Example: 1920x720 (1,382,400) against 1024x600
        // (614,400) gives 1024x600. With no clients left, the current box is kept.
        val smallest = clients.minByOrNull { it.boxW * it.boxH } ?: return box
        return minOf(smallest.boxW, cap.first) to minOf(smallest.boxH, cap.second)
    }

    /** Re-fits the picture to the remaining watchers (main thread only). */
    private fun fitToWatchers() {
        // Refits posted after stop are ignored.
        if (!isRunning) return
        val target = boxFor()
        // A join or leave that leaves the smallest box unchanged does not rebuild the encoder.
        if (target == box) return
        box = target
        Log.i(TAG, "Picture sized for ${box.first}x${box.second}")
        startEncoder(shownW, shownH)
    }

    fun start() {
        val (phoneW, phoneH) = phoneSize()
        // isRunning must be true before startEncoder, because the drain and read loops depend on
        // it.
        isRunning = true
        startEncoder(phoneW, phoneH)
        // The listener is registered only after the first encoder exists, so a rotation callback
        // always has a display to resize.
        displays.registerDisplayListener(rotation, main)
        Log.i(TAG, "Mirroring the phone screen to the car")
    }

    fun stop() {
        // A repeated stop does nothing.
        if (!isRunning) return
        isRunning = false
        try {
            displays.unregisterDisplayListener(rotation)
        } catch (_: Exception) {}
        try {
            display?.release()
        } catch (_: Exception) {}
        display = null
        // Joins the drain thread for up to 500 ms before releasing the codec.
        encoder?.stop()
        encoder = null
        for (client in clients) client.closed = true // unblock any parked readers
        clients.clear()
        Log.i(TAG, "Stopped mirroring")
    }

    private fun phoneSize(): Pair<Int, Int> {
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        displays.getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(metrics)
        return metrics.widthPixels to metrics.heightPixels
    }

    /** Builds an encoder for the fitted size and points the VirtualDisplay at it. */
    private fun startEncoder(phoneW: Int, phoneH: Int) {
        val boxW = box.first
        val boxH = box.second
        // Scale the phone into the box (never up), turning the box to the phone's
        // orientation; sizes are rounded to multiples of 16.
        val scale = minOf(
            1f,
            if (phoneH > phoneW) minOf(boxH.toFloat() / phoneW, boxW.toFloat() / phoneH)
            else minOf(boxW.toFloat() / phoneW, boxH.toFloat() / phoneH)
        )
        // Example: a 1080x2400 portrait phone in a 1024x600 box gives scale = min(600/1080,
        // 1024/2400) = 0.4267. That yields w = round(28.8)*16 = 464 and h = 64*16 = 1024, so
        // rounding can overshoot the exact size slightly.
        val w = maxOf(16, (phoneW * scale / 16f).roundToInt() * 16)
        val h = maxOf(16, (phoneH * scale / 16f).roundToInt() * 16)
        // Scale the density with the picture so the layout matches the phone's.
        val dpi = maxOf(80, (context.resources.displayMetrics.densityDpi * scale).roundToInt())

        val old = encoder
        // Retiring the old encoder first makes it drop its output from now on. On the fallback
        // path it is un-retired so it keeps serving while the retry runs.
        old?.retired = true
        val enc = try {
            Encoder(w, h, phoneW, phoneH)
        } catch (e: Exception) {
            // Size refused by the codec: fall back to the 1080p ceiling once.
            Log.w(TAG, "Encoder failed at ${w}x$h", e)
            // The fallback is taken only once. After cap drops to 1920x1080, a second failure is
            // rethrown. box is clamped to the new cap so the retry builds a smaller encoder.
            if (cap.first > OLD_MAX_W) {
                cap = OLD_MAX_W to OLD_MAX_H
                box = minOf(box.first, cap.first) to minOf(box.second, cap.second)
                old?.retired = false
                startEncoder(phoneW, phoneH)
                return
            }
            throw e
        }
        // The shown size is recorded only after an encoder is built.
        shownW = phoneW
        shownH = phoneH

        val d = display
        if (d == null) {
            display = projection.createVirtualDisplay(
                "myCarConnect-mirror", w, h, dpi,
                0,
                enc.surface, null, main
            )
        } else {
            // The surface is swapped before the resize, so the display draws into the new encoder
            // at the new size.
            d.setSurface(enc.surface)
            d.resize(w, h, dpi)
        }
        encoder = enc
        // The old encoder is stopped only after the display has moved off its surface.
        old?.stop()
    }

    /** Orientation flip → rebuild the encoder at the new size. */
    private val rotation = object : DisplayManager.DisplayListener {
        override fun onDisplayChanged(displayId: Int) {
            if (displayId != Display.DEFAULT_DISPLAY || !isRunning) return
            val (w, h) = phoneSize()
            // Only a portrait/landscape flip rebuilds the encoder; other changes to the display
            // are ignored. Example: 1080x2400 to 2400x1080 flips.
            if ((w > h) != (shownW > shownH)) {
                Log.i(TAG, "Phone turned: ${w}x$h")
                startEncoder(w, h)
            }
        }
        override fun onDisplayAdded(displayId: Int) {}
        override fun onDisplayRemoved(displayId: Int) {}
    }

    /**
     * One H.264 encoder at a fixed size; its drain thread fans the packets out to
     * the clients. A retired encoder drops its output until it is stopped.
     */
    private inner class Encoder(val w: Int, val h: Int, val phoneW: Int, val phoneH: Int) {
        private val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        @Volatile private var running = false
        @Volatile var retired = false
        /**
         * Example: 1024*600*30*0.12 = 2,211,840 bps, clamped to the range 400,000 to 12,000,000.
         */
        private val target = (w * h * FPS * BITS_PER_PIXEL).toInt().coerceIn(MIN_BITRATE, MAX_BITRATE)
        /** Current bitrate; starts at the target, drops lower it. */
        private var bitrate = target
        /**
         * Timestamps from elapsedRealtime, used by send to pace bitrate drops and raises. Only the
         * drain thread touches them.
         */
        private var lastDropAt = 0L
        private var lastRaiseAt = 0L
        val surface: Surface
        private val thread: Thread

        init {
            // Set before the drain thread starts, so its loop condition is true from the first
            // check.
            running = true
            // Try with profile and level first; some codecs refuse them, so retry without.
            try {
                codec.configure(
                    format(true),
                    null,
                    null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE
                )
            } catch (e: Exception) {
                // Resetting returns the codec to the uninitialized state, so configure can be
                // called again.
                codec.reset()
                try {
                    codec.configure(
                        format(false),
                        null,
                        null,
                        MediaCodec.CONFIGURE_FLAG_ENCODE
                    )
                } catch (e2: Exception) {
                    // The constructor fails here, so nothing else will release this codec.
                    codec.release()
                    throw e2
                }
            }
            // MediaCodec requires the input surface to be created after configure and before
            // start.
            surface = codec.createInputSurface()
            codec.start()
            thread = Thread(::drain, "mirror-encoder").also { it.start() }
        }

        private fun format(profiled: Boolean): MediaFormat =
            MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h).apply {
                setInteger(
                    MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
                )
                setInteger(MediaFormat.KEY_BIT_RATE, target)
                setInteger(MediaFormat.KEY_FRAME_RATE, FPS)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, KEY_EVERY_S)
                // Resend the last frame every 250ms while the screen is still.
                setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 250_000L)
                setInteger(MediaFormat.KEY_PRIORITY, 0)
                if (Build.VERSION.SDK_INT >= 29) {
                    setFloat(MediaFormat.KEY_MAX_FPS_TO_ENCODER, FPS.toFloat())
                    // Puts SPS/PPS in front of every keyframe, so a client that joins late can
                    // decode from any IDR.
                    setInteger(MediaFormat.KEY_PREPEND_HEADER_TO_SYNC_FRAMES, 1)
                }
                if (Build.VERSION.SDK_INT >= 30) {
                    setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
                }
                if (profiled) {
                    // Examples: 1024x600 is 64*37 = 2368 macroblocks (level 3.1), 1920x1080 is
                    // 120*67 = 8040 (4.1), and 2560x1440 is 14400 (5.1).
                    val mbs = (w / 16) * (h / 16)
                    setInteger(
                        MediaFormat.KEY_PROFILE,
                        MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline
                    )
                    // Level picked by the frame size in macroblocks.
                    setInteger(
                        MediaFormat.KEY_LEVEL,
                        if (mbs <= 3600) MediaCodecInfo.CodecProfileLevel.AVCLevel31
                        else if (mbs <= 8192) MediaCodecInfo.CodecProfileLevel.AVCLevel41
                        else MediaCodecInfo.CodecProfileLevel.AVCLevel51
                    )
                }
            }

        /** Force the next frame to be an IDR. */
        fun requestKey() {
            try {
                val p = Bundle()
                p.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0)
                codec.setParameters(p)
            } catch (_: Exception) {}
        }

        /** Changes the bitrate of the running encoder. */
        private fun setBitrate(bps: Int) {
            // Skipping an unchanged value avoids a needless setParameters call.
            if (bps == bitrate) return
            bitrate = bps
            try {
                val p = Bundle()
                p.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bps)
                codec.setParameters(p)
            } catch (_: Exception) {}
        }

        private fun drain() {
            val info = MediaCodec.BufferInfo()
            while (running) {
                val idx = try {
                    // The 100 ms timeout bounds how long the loop takes to notice that running is
                    // false.
                    codec.dequeueOutputBuffer(info, 100_000)
                } catch (e: Exception) {
                    if (running) Log.w(TAG, "Encoder stopped", e)
                    return
                }
                // Negative results, such as try-again or a format change, carry no data and are
                // skipped.
                if (idx < 0) continue
                try {
                    // A continue inside the try still runs the finally block, so the buffer is
                    // always released.
                    val buf = codec.getOutputBuffer(idx) ?: continue
                    // A retired encoder still dequeues and releases its buffers, so the codec does
                    // not stall while its output is dropped.
                    if (info.size <= 0 || retired) continue
                    buf.position(info.offset)
                    buf.limit(info.offset + info.size)
                    val body = ByteArray(info.size)
                    buf.get(body)
                    if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                        // SPS/PPS: prefix the encoded and phone sizes, keep it as the
                        // current config and restart every client on it.
                        val geometry = ByteBuffer.allocate(16)
                            .putInt(w).putInt(h).putInt(phoneW).putInt(phoneH)
                            .array()
                        val pkt = packet(KIND_CONFIG, info.presentationTimeUs, geometry + body)
                        config = pkt
                        // Clearing the queues keeps frames from the previous encoder from being
                        // decoded with the new config.
                        for (client in clients) {
                            client.clear()
                            client.offer(pkt)
                            client.needKey = true
                        }
                    } else send(
                        key = info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0,
                        ptsUs = info.presentationTimeUs,
                        body = body
                    )
                } finally {
                    try {
                        codec.releaseOutputBuffer(idx, false)
                    } catch (_: Exception) {}
                }
            }
        }

        /**
         * Fan one frame to every client. A client that falls behind is cleared and
         * waits for the next keyframe; any drop requests a keyframe and lowers the
         * bitrate, which climbs back toward the target once drops stop.
         */
        private fun send(key: Boolean, ptsUs: Long, body: ByteArray) {
            val now = SystemClock.elapsedRealtime()
            if (clients.isEmpty()) return
            val packet = packet(if (key) KIND_KEY else KIND_FRAME, ptsUs, body)
            var overSocket = false
            for (client in clients) {
                // A client is behind when it holds more than half a second of data at the current
                // bitrate (at least 48 KiB) or more than 15 packets. Example: 2,211,840/8/2 =
                // 138,240 bytes.
                if (client.queuedBytes > maxOf(MIN_BEHIND_BYTES, bitrate / 8 / 2) ||
                    client.queue.size > MAX_QUEUED) {
                    client.clear()
                    overSocket = true
                    client.needKey = true
                }
                // A client waiting for a keyframe skips delta frames. A keyframe clears the wait
                // and is delivered.
                if (client.needKey && !key) continue
                client.needKey = false
                client.offer(packet)
            }
            if (overSocket) {
                requestKey()
                lastDropAt = now
                // Each drop cuts the bitrate by 30%, for example 2,211,840 to 1,548,288, with a
                // floor of MIN_BITRATE.
                setBitrate(maxOf(MIN_BITRATE, (bitrate * 0.7).toInt()))
            } else if (bitrate < target && now - lastDropAt > 10_000 && now - lastRaiseAt > 5_000) {
                lastRaiseAt = now
                setBitrate(minOf(target, (bitrate * 1.2).toInt()))
            }
        }

        fun stop() {
            // Clearing running lets the drain loop exit at its next check, within one dequeue
            // timeout.
            running = false
            // Let the drain thread run out (it sees !running within a dequeue
            // timeout) BEFORE touching the codec.
            try { thread.join(500) } catch (_: InterruptedException) {}
            // If the thread outlived the join, stop/release may throw — swallow
            // them rather than crash the caller.
            try { codec.stop() } catch (_: Exception) {}
            try { codec.release() } catch (_: Exception) {}
            try { surface.release() } catch (_: Exception) {}
        }
    }

    // -- wire: <kind u8><payload-len u32><pts-us i64><payload> ------------
    private fun packet(kind: Int, ptsUs: Long, body: ByteArray): ByteArray =
        ByteBuffer.allocate(HEAD + body.size)
            .put(kind.toByte()).putInt(body.size).putLong(ptsUs).put(body)
            .array()

    companion object {
        private const val TAG = "ScreenMirror"
        /** The box when no screen size is known yet. */
        private const val CAR_W = 1024
        private const val CAR_H = 600
        /** Encoder size ceiling; falls back to OLD_MAX_* if the codec refuses it. */
        private const val MAX_W = 2560
        private const val MAX_H = 1440
        private const val OLD_MAX_W = 1920
        private const val OLD_MAX_H = 1080
        private const val FPS = 30
        private const val KEY_EVERY_S = 2
        /** Bits per pixel per frame for the target bitrate. */
        private const val BITS_PER_PIXEL = 0.12f
        private const val MAX_BITRATE = 12_000_000
        private const val MIN_BITRATE = 400_000
        /** Least queued bytes before a client counts as behind. */
        private const val MIN_BEHIND_BYTES = 48 * 1024
        /** Most queued packets before a client counts as behind. */
        private const val MAX_QUEUED = 15

        // Kind byte at the start of each packet: config (geometry plus SPS/PPS), keyframe, or
        // delta frame.
        private const val KIND_CONFIG = 1
        private const val KIND_KEY = 2
        private const val KIND_FRAME = 3
        private const val HEAD = 13
    }
}
