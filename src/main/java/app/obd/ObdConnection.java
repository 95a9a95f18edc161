/*
 * Bundles one session's adapter stream, start time, log buffer and poller, and formats numbers as
 * fixed-width uppercase hex.
 */
package app.obd;

import java.io.Closeable;
import java.util.Arrays;

/** A live OBD connection around the adapter byte stream. */
public final class ObdConnection implements Closeable {
 public final AdapterStream adapter = new AdapterStream();
 public final long startTime = System.currentTimeMillis();
 public boolean open = true;
 public final StringBuilder log = new StringBuilder();
 public final ObdStream poller = new ObdStream(this, 1);

 public static final String hexByte(double d) {
  // Truncates toward zero before calling b_2.coerceInInt with the bounds 0 and 255, so 12.9 becomes 12 and
  // prints "0C".
  return String.format("%02X", Arrays.copyOf(new Object[]{Integer.valueOf(android.support.v4.media.session.b_2.coerceInInt((int) d, 0, 255))}, 1));
 }

 public static final String hexWord(double d) {
  return String.format("%04X", Arrays.copyOf(new Object[]{Integer.valueOf(android.support.v4.media.session.b_2.coerceInInt((int) d, 0, 65535))}, 1));
 }

 @Override // java.io.Closeable, java.lang.AutoCloseable
 public final void close() {
  // Closes only the adapter stream; open is not changed here.
  adapter.close();
 }
}
