/*
 * Turns bytes pushed from the link side into a blocking InputStream. feed fills an unbounded queue
 * and the read methods take from it. close only raises a flag, so bytes already queued stay
 * readable after close.
 */
package app.obd;

import kotlin.jvm.internal.Intrinsics;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Byte queue fed by the adapter link. Writes only enqueue; the array read
 * blocks for at most 5 s, the single-byte read waits in 5 s steps until a
 * byte arrives or the link closes.
 */
public final class AdapterStream extends InputStream {
 public final LinkedBlockingQueue queue = new LinkedBlockingQueue();
 public volatile boolean closed;

 public final void feed(byte[] bArr) {
  try {
   for (byte b : bArr)
    queue.put(b);
  } catch (Throwable th) {
   throw rethrow(th);
  }
 }

 public final int available() throws IOException {
  if (closed && queue.isEmpty())
   throw new IOException("adapter link closed");
  return queue.size();
 }

 public final void close() {
  closed = true;
 }

 public final int read() {
  try {
   Byte polled = (Byte) queue.poll(5L, TimeUnit.SECONDS);
   while (polled == null && !closed)
    polled = (Byte) queue.poll(5L, TimeUnit.SECONDS);
   // Returns a byte as 0 to 255, or -1 once closed with nothing queued.
   return polled != null ? polled.byteValue() & 0xFF : -1;
  } catch (Throwable th) {
   throw rethrow(th);
  }
 }

 public final int read(byte[] buffer, int offset, int length) {
  int count;
  try {
   Intrinsics.checkNotNullParameter(buffer, "b");
   if (length != 0) {
    Byte first = (Byte) queue.poll(5L, TimeUnit.SECONDS);
    if (first == null) {
     // Only the first byte waits, for up to five seconds. After a timeout the result is -1 once
     // closed and 0 while still open.
     return closed ? -1 : 0;
    }
    buffer[offset] = first.byteValue();
    int index = 1;
    while (index < length) {
     // Later bytes are taken without waiting, so the call returns as soon as the queue runs dry.
     Byte b = (Byte) queue.poll();
     if (b == null) {
      count = index;
      return count;
     }
     buffer[offset + index] = b.byteValue();
     index++;
    }
    count = index;
    return count;
   }
   count = 0;
   return count;
  } catch (Throwable th) {
   throw rethrow(th);
  }
 }

 /**
  * The unchecked cast is erased at run time, so a checked exception such as InterruptedException
  * escapes unwrapped and undeclared.
  */
 private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
  throw (T) th;
 }
}
