/*
 * Acts as the outgoing byte stream for two kinds of adapter, chosen by mode. In mode 0 the target
 * is a BleConnection, and bytes go to its serial characteristic in MTU-sized chunks. Each chunk
 * waits for the write callback that releases writeLatch. In any other mode the target is an
 * ObdConnection, and the stream acts as a simulated ELM327. Characters collect in its log until a
 * carriage return, then a reply with generated vehicle data is pushed into its adapter. Array
 * writes in this mode fall back to OutputStream's per-byte loop, so both entry points end in
 * write(int).
 */
package app.obd;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Locale;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class ObdStream extends OutputStream {
    public final int mode;
    public final Closeable target;

    public ObdStream(Closeable target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override // java.io.OutputStream
    public final void write(int b) throws IOException {
        switch (this.mode) {
            case 0:
                // A single byte takes the chunked array path, so every BLE write goes through one
                // route.
                write(new byte[]{(byte) b}, 0, 1);
                break;
            default:
                // Simulated ELM327 adapter: answers each command line with generated vehicle data
                char c = (char) b;
                ObdConnection obdConnection = (ObdConnection) this.target;
                // Characters before the carriage return only pile up; nothing is answered until
                // the line ends.
                if (c != '\r') {
                    obdConnection.log.append(c);
                    break;
                } else {
                    String buffered = obdConnection.log.toString();
                    String trimmed = StringsKt.trim(buffered).toString();
                    String command = trimmed.toUpperCase(Locale.ROOT);
                    // The log is cleared before replying so the next command starts empty. A blank
                    // line gets no reply at all.
                    obdConnection.log.setLength(0);
                    if (command.length() != 0) {
                        try {
                            // Imitates adapter delay: 600 ms for a reset, 40 ms for anything else.
                            // An interrupt only cuts the wait short.
                            Thread.sleep(command.equals("ATZ") ? 600L : 40L);
                        } catch (InterruptedException ignored) {
                        }
                        // Echo stays on until ATE0 is handled. ATE0's own reply is still echoed
                        // because open is cleared only after the response is built.
                        String echo = obdConnection.open ? command.concat("\r") : "";
                        double elapsed = (System.currentTimeMillis() - obdConnection.startTime) / 1000.0d;
                        double cycleSeconds = 80;
                        // An 80 s cycle: 60 s of driving, then 20 s idle.
                        double cycleTime = elapsed % cycleSeconds;
                        boolean driving = cycleTime < 60.0d;
                        // Ramp rises over the first 8 s of driving and falls over the last 6 s. At
                        // cycleTime 4 it is 0.5, at 57 it is 3/6 = 0.5, and between 8 and 54 it is
                        // 1.
                        double ramp = !driving ? 0.0d : Math.min(1.0d, Math.min(cycleTime / 8, (60 - cycleTime) / 6));
                        // Before scaling by ramp the value swings between 20 and 80, so it is 0
                        // while idle.
                        double speed = ((Math.sin(elapsed / 9) * 30) + ((double) 50)) * ramp;
                        // Idle load is fixed at 0.05. While driving, the raw value is passed to
                        // b_2.coerceInDouble with 0.1 and 0.95.
                        double load = driving ? android.support.v4.media.session.b_2.coerceInDouble(Math.sin(elapsed / 4) * 0.1d + (0.4d * speed / cycleSeconds + 0.25d), 0.1d, 0.95d) : 0.05d;
                        // For example, load 0.5 gives 800 + 1200 = 2000 rpm; idle stays at 800.
                        double rpm = 800 + (driving ? 2400 * load : 0.0d);
                        // Starts at 20 and rises toward 90. After 90 s it is about 20 + 70 × 0.632
                        // = 64.
                        double coolant = ((1 - Math.exp(-elapsed / 90)) * 70) + 20;
                        // ATZ, ATRV and ATDPN are tested before the general AT check, which
                        // answers OK for every other AT command. Unknown commands get NO DATA.
                        // Values follow the usual OBD-II PID scaling: 010C sends rpm × 4,
                        // temperatures carry a +40 offset, and 01A6 counts tenths of a kilometre
                        // from 482134, growing about 0.139 per second.
                        String reply = command.equals("ATZ") ? "\r\rELM327 v1.5"
                                : command.equals("ATRV") ? String.format(Locale.US, "%.1fV", Arrays.copyOf(new Object[]{Double.valueOf(Math.sin(elapsed / 3) * 0.2d + (driving ? 13.9d : 12.6d))}, 1))
                                : command.equals("ATDPN") ? "A6"
                                : StringsKt.startsWith(command, "AT", false) ? "OK"
                                : command.equals("0100") ? "41009E3E8003"
                                : command.equals("0120") ? "41208002A001"
                                : command.equals("0140") ? "414044000011"
                                : command.equals("0160") ? "416000000001"
                                : command.equals("0180") ? "418000000001"
                                : command.equals("01A0") ? "41A004000000"
                                : command.equals("0121") ? "41210000"
                                : command.equals("0131") ? "4131".concat(ObdConnection.hexWord(1234.0d))
                                : command.equals("01A6") ? "41A6".concat(String.format("%08X", Arrays.copyOf(new Object[]{Long.valueOf((long) (elapsed / 36 * 10 * 0.5d + 482134.0d))}, 1)))
                                : command.equals("0104") ? "4104".concat(ObdConnection.hexByte((load * 0.7d + 0.15d) * 255))
                                : command.equals("0105") ? "4105".concat(ObdConnection.hexByte(coolant + 40))
                                : command.equals("0106") ? "4106".concat(ObdConnection.hexByte((Math.sin(elapsed) * 3) + 128))
                                : command.equals("0107") ? "4107".concat(ObdConnection.hexByte(130.0d))
                                : command.equals("010B") ? "410B".concat(ObdConnection.hexByte(70 * load + 25))
                                : command.equals("010C") ? "410C".concat(ObdConnection.hexWord(rpm * 4))
                                : command.equals("010D") ? "410D".concat(ObdConnection.hexByte(speed))
                                : command.equals("010E") ? "410E".concat(ObdConnection.hexByte(152.0d))
                                : command.equals("010F") ? "410F".concat(ObdConnection.hexByte(75.0d))
                                : command.equals("0111") ? "4111".concat(ObdConnection.hexByte((load * 0.7d + 0.1d) * 255))
                                : command.equals("011F") ? "411F".concat(ObdConnection.hexWord(elapsed))
                                : command.equals("012F") ? "412F".concat(ObdConnection.hexByte(158.1d))
                                : command.equals("0133") ? "4133".concat(ObdConnection.hexByte(101.0d))
                                : command.equals("0142") ? "4142".concat(ObdConnection.hexWord(14100.0d))
                                : command.equals("0146") ? "4146".concat(ObdConnection.hexByte(68.0d))
                                : command.equals("015C") ? "415C".concat(ObdConnection.hexByte(coolant + 5 + 40))
                                : "NO DATA";
                        // Each reply ends with two carriage returns and the > prompt that an
                        // ELM327 sends when ready for the next command.
                        String response = echo + reply + "\r\r>";
                        if (command.equals("ATE0")) {
                            obdConnection.open = false;
                        }
                        byte[] bytes = response.getBytes(Charsets.UTF_8);
                        // The reply is fed synchronously on the writing thread, after the
                        // simulated delay.
                        obdConnection.adapter.feed(bytes);
                        break;
                    }
                }
                break;
        }
    }

    @Override // java.io.OutputStream
    public void write(byte[] bytes, int off, int len) throws IOException {
        int currentMode = this.mode;
        switch (currentMode) {
            case 0:
                BleConnection bleConnection = (BleConnection) this.target;
                BluetoothGatt bluetoothGatt = bleConnection.gatt;
                // Needs both a GATT handle and a chosen serial characteristic. Otherwise,
                // including after close() clears gatt, it throws not connected.
                if (bluetoothGatt != null) {
                    BluetoothGattCharacteristic characteristic = bleConnection.serialCharacteristic;
                    if (characteristic != null) {
                        // Uses WRITE_TYPE_NO_RESPONSE (1) when property 4 is present, else
                        // WRITE_TYPE_DEFAULT (2).
                        int writeType = (characteristic.getProperties() & 4) != 0 ? 1 : 2;
                        int position = off;
                        // Send in chunks that fit the negotiated MTU, waiting for each write callback
                        while (position < off + len) {
                            // The chunk end is capped at the requested range, and mtu is reread on
                            // every pass. With mtu 20 and len 45, the chunks are 20, 20 and 5
                            // bytes.
                            int end = Math.min(off + len, ((BleConnection) this.target).mtu + position);
                            if (end > bytes.length) {
                                throw new IndexOutOfBoundsException("toIndex (" + end + ") is greater than size (" + bytes.length + ").");
                            }
                            byte[] chunk = Arrays.copyOfRange(bytes, position, end);
                            BleConnection bleConnection2 = (BleConnection) this.target;
                            // A new latch is installed before the write, so this chunk's callback
                            // releases this latch rather than an old one.
                            bleConnection2.writeLatch = new CountDownLatch(1);
                            boolean written;
                            if (Build.VERSION.SDK_INT >= 33) {
                                // On API 33 the call returns a status code where 0 means success;
                                // older versions return a boolean.
                                written = bluetoothGatt.writeCharacteristic(characteristic, chunk, writeType) == 0;
                            } else {
                                characteristic.setValue(chunk);
                                characteristic.setWriteType(writeType);
                                written = bluetoothGatt.writeCharacteristic(characteristic);
                            }
                            if (!written) {
                                throw new IOException("Bluetooth LE write failed");
                            }
                            // Waits at most 2 s. If the wait times out, the loop still goes on to
                            // the next chunk.
                            try {
                                ((BleConnection) this.target).writeLatch.await(2L, TimeUnit.SECONDS);
                            } catch (InterruptedException e) {
                                // The interruption is rethrown unchecked, so the method's
                                // signature still declares only IOException.
                                throw sneakyThrow(e);
                            }
                            position += chunk.length;
                        }
                        break;
                    }
                }
                throw new IOException("not connected");
            default:
                // OutputStream's default array write calls write(int) once per byte, which feeds
                // the simulator.
                super.write(bytes, off, len);
                break;
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast unchecked, so the original exception propagates unchanged. The
        // return type only lets callers write throw.
        throw (T) thrown;
    }
}
