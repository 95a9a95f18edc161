/*
 * Wraps an InputStream and sleeps after reads to hold the overall pace to 256 KiB per second,
 * measured from construction, once the first 384 KiB have passed.
 */
package app.carlink.media;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;

/** Rate-limits reads to 256 KiB/s; the first 384 KiB run free. */
public final class ThrottledInputStream extends InputStream {
    public final InputStream source;

    public final int bytesPerSecondLimit;

    public final long warmupBytes;

    public long bytesRead;
    public final long startTimeMs;

    public ThrottledInputStream(InputStream source) {
        this.source = source;
        bytesPerSecondLimit = 256 * 1024; // 256 KB/s sustained limit
        warmupBytes = 384 * 1024; // 384 KB initial burst
        startTimeMs = SystemClock.elapsedRealtime();
    }

    public final void throttle() {
        long excess = bytesRead - warmupBytes;
        if (excess <= 0) return;

        // Example: at 640 KiB read the excess is 262144 bytes, so 1000 ms are expected; if 400 ms
        // have passed since construction it sleeps 600 ms. Idle time before reading counts as
        // credit.
        long expectedTimeMs = excess * 1000 / bytesPerSecondLimit;
        long actual = SystemClock.elapsedRealtime() - startTimeMs;
        if (expectedTimeMs > actual) {
            try {
                Thread.sleep(expectedTimeMs - actual);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers can still see it; the read itself returns
                // normally.
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public final int available() throws IOException {
        return source.available();
    }

    @Override
    public final void close() throws IOException {
        source.close();
    }

    @Override
    public final int read() throws IOException {
        int b = source.read();
        if (b >= 0) {
            bytesRead++;
            throttle();
        }
        return b;
    }

    @Override
    public final long skip(long n) throws IOException {
        // Skipped bytes pass through uncounted and unthrottled.
        return source.skip(n);
    }

    @Override
    public final int read(byte[] b, int off, int len) throws IOException {
        int maxChunk = bytesPerSecondLimit / 8; // ~125ms of data per call
        // Each call asks for at most 32768 bytes, about 125 ms at the limit, so each sleep stays
        // short.
        int bytesRead = Math.min(len, maxChunk);
        int n = source.read(b, off, bytesRead);
        if (n > 0) {
            this.bytesRead += n;
            throttle();
        }
        return n;
    }
}
