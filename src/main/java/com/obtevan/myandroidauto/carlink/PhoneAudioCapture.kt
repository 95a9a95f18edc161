package com.obtevan.myandroidauto.carlink

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.projection.MediaProjection
import android.os.SystemClock
import android.util.Log

import java.io.InputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Captures the audio of other apps playing on the phone (media, games and
 * unknown usages).
 *
 * The platform gives us ONE capture source; a single loop reads it and fans
 * the chunks out to any number of subscribers, so they all listen at the same
 * time. A chunk is simply stored; a slow subscriber drops its oldest chunks
 * rather than slowing it.
 */
class PhoneAudioCapture(private val projection: MediaProjection) {
    /**
     * Read by the capture thread and by every client stream; setting it false ends both.
     */
    @Volatile var isRunning = false
        private set
    /** When the captured audio was last audible. */
    @Volatile var lastAudibleAt = 0L
        private set

    private var record: AudioRecord? = null
    private var thread: Thread? = null
    private val clients = CopyOnWriteArrayList<Client>()

    /** One consumer of the captured audio; [stream] ends once it is closed or the capture stops. */
    inner class Client {
        // Unbounded by type; the capture loop trims it to MAX_QUEUED after each offer, dropping
        // the oldest chunks first.
        val queue = LinkedBlockingQueue<ByteArray>()
        @Volatile var closed = false

        val stream: InputStream = object : InputStream() {
            private var current: ByteArray? = null
            private var pos = 0

            override fun read(): Int {
                val b = ByteArray(1)
                // Masks to 0–255 so a 0xFF byte is not mistaken for the -1 end-of-stream value.
                return if (read(b, 0, 1) < 0) -1 else b[0].toInt() and 0xFF
            }

            override fun read(b: ByteArray, off: Int, len: Int): Int {
                while (true) {
                    val cur = current
                    if (cur != null && pos < cur.size) {
                        // Returns at most what is left of one chunk, so a caller may get fewer
                        // bytes than len.
                        val n = minOf(len, cur.size - pos)
                        System.arraycopy(cur, pos, b, off, n)
                        pos += n
                        return n
                    }
                    // Checked only once the current chunk is used up; after close or stop, chunks
                    // still queued are not delivered.
                    if (closed || !isRunning) return -1
                    // Polls with a timeout so a waiting reader notices close or stop within 500
                    // ms; a null result just loops again.
                    current = queue.poll(500, TimeUnit.MILLISECONDS)
                    pos = 0
                }
            }

            override fun close() {
                closed = true
                // Removing the client stops the loop from filling a queue nobody reads.
                clients.remove(this@Client)
            }
        }
    }

    fun addClient(): Client = Client().also { clients.add(it) }

    fun start() {
        val config = AudioPlaybackCaptureConfiguration.Builder(projection)
            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
            .addMatchingUsage(AudioAttributes.USAGE_GAME)
            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
            // Never capture our own output — avoids a feedback loop.
            .excludeUid(android.os.Process.myUid())
            .build()
        val format = AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(RATE)
            .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
            .build()
        val min = AudioRecord.getMinBufferSize(
            RATE, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT,
        )
        // The buffer is twice the platform minimum, but never below 48000 × 4 / 5 = 38400 bytes.
        record = AudioRecord.Builder()
            .setAudioFormat(format)
            .setBufferSizeInBytes(maxOf(min * 2, RATE * FRAME_BYTES / 5)) // at least 200 ms
            .setAudioPlaybackCaptureConfig(config)
            .build()
        record!!.startRecording()
        // Set before the thread starts, or the loop would exit on its first check.
        isRunning = true
        thread = Thread({ loop() }, "phone-audio-capture").apply { start() }
        Log.i(TAG, "Capturing other apps' sound for the car")
    }

    private fun loop() {
        try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO) } catch (_: Exception) {}
        // 48000 / 50 = 960 frames × 4 bytes = 3840 bytes.
        val buf = ByteArray(RATE / 50 * FRAME_BYTES) // 20 ms of stereo 16-bit
        // After QUIET_AFTER_MS of silence, only one chunk per KEEP_ALIVE_MS is passed on.
        var quietMs = 0
        var keepAliveMs = 0
        while (isRunning) {
            val rec = record ?: break
            val n = rec.read(buf, 0, buf.size)
            if (n > 0) {
                if (audible(buf, n)) {
                    quietMs = 0
                    lastAudibleAt = SystemClock.elapsedRealtime()
                } else {
                    // Each positive read counts as one 20 ms chunk.
                    quietMs += 20
                }
                keepAliveMs += 20
                // && binds before ||, so a chunk is skipped when audio is quiet and no keep-alive
                // is due, or when nobody listens. After 8 s of silence, one chunk in every 100
                // reads goes out.
                if (quietMs >= QUIET_AFTER_MS && keepAliveMs < KEEP_ALIVE_MS || clients.isEmpty()) continue
                // Copied because buf is reused by the next read; all clients share this one copy.
                val chunk = buf.copyOf(n)
                for (c in clients) {
                    c.queue.offer(chunk)
                    while (c.queue.size > MAX_QUEUED) c.queue.poll()
                }
                keepAliveMs = 0
            } else if (n < 0) {
                // Capture error: wait and retry rather than spinning —
                // AudioRecord.read returns immediately on error.
                try { Thread.sleep(20) } catch (_: InterruptedException) { break }
            }
        }
    }

    /** Does the chunk carry any signal above a very low noise floor (~-62 dB)? */
    private fun audible(buf: ByteArray, n: Int): Boolean {
        val threshold = 24 // ≈ 32767 / 1365 ≈ -62 dB
        var i = 0
        while (i + 1 < n) {
            // Little-endian with the high byte keeping its sign: 0x18 0x00 is 24 and 0xE8 0xFF is
            // -24, and both still count as quiet.
            val s = (buf[i].toInt() and 0xFF) or (buf[i + 1].toInt() shl 8)
            if (s > threshold || s < -threshold) return true
            i += 2
        }
        return false
    }

    fun stop() {
        if (!isRunning) return
        isRunning = false
        // Stopping the record unblocks a pending read so the join can return; the record is
        // released only after waiting up to 500 ms for the loop.
        try { record?.stop() } catch (_: Exception) {}
        try { thread?.join(500) } catch (_: InterruptedException) {}
        try { record?.release() } catch (_: Exception) {}
        record = null
        // Each stream then returns -1 once its current chunk is drained.
        for (c in clients) c.closed = true
        clients.clear()
        Log.i(TAG, "Stopped capturing")
    }

    private companion object {
        const val TAG = "PhoneAudioCapture"
        const val RATE = 48000
        const val FRAME_BYTES = 2 * 2 // stereo × 16-bit
        const val QUIET_AFTER_MS = 8000 // silence before feeding slows to keep-alive chunks
        const val KEEP_ALIVE_MS = 2000
        const val MAX_QUEUED = 150 // ~3 s cap per client
    }
}
