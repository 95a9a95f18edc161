package com.obtevan.myandroidauto.obd

import java.io.Closeable
import java.io.OutputStream
import java.util.Locale
import kotlin.math.exp
import kotlin.math.sin

/**
 * A self-contained stand-in for an ELM327 OBD-II adapter, so the OBD layer
 * can be exercised without plugging in hardware.
 *
 * It answers AT setup commands and mode 01 PID requests in the adapter's
 * ASCII hex framing, echoing commands until `ATE0` is received.
 *
 * The numbers it reports follow a simple drive: every 80 s there are 60 s of
 * driving followed by 20 s of idle, while the coolant warms up from cold.
 */
class SimulatedAdapter : Closeable {
    private val input = QueueInputStream()
    private val start = System.currentTimeMillis()
    private val line = StringBuilder()
    private var echo = true

    /** The adapter-facing pipe: whatever the OBD layer writes goes to [output];
     * replies are delivered to [input]. */
    private val output: OutputStream = object : OutputStream() {
        override fun write(b: Int) {
            val c = b.toChar()
            if (c == '\r') {
                // Trimmed and upper-cased, so "atz " matches "ATZ".
                val cmd = line.toString().trim().uppercase(Locale.ROOT)
                line.setLength(0)
                // A bare carriage return gets no reply and no prompt.
                if (cmd.isEmpty()) return
                try {
                    // Adds a reply delay, 600 ms for ATZ and 40 ms for everything else.
                    Thread.sleep(if (cmd == "ATZ") 600 else 40)
                } catch (e: InterruptedException) {
                    // the reply is sent without the delay
                }
                // The echo flag is read before ATE0 clears it, so ATE0 itself is still echoed.
                // Each reply ends with a blank line and the '>' prompt.
                val body = (if (echo) "$cmd\r" else "") + respond(cmd) + "\r\r>"
                if (cmd == "ATE0") echo = false
                input.push(body.toByteArray(Charsets.US_ASCII))
            } else {
                line.append(c)
            }
        }
    }

    fun open(): ObdPipe = ObdPipe(input, output, this)

    override fun close() {
        // Marks the input closed. Queued replies can still be read, and after that reads return
        // -1.
        input.close()
    }

    // -- the "drive" — a point on a slow warm-up + drive/idle cycle --

    private fun respond(cmd: String): String {
        val t = (System.currentTimeMillis() - start) / 1000.0
        // Position in the 80 s cycle: 0 to 60 s is driving, 60 to 80 s is idle.
        val cycle = t % 80
        val driving = cycle < 60
        // Speed ramps up over the first 8 s and down over the last 6 s of driving. For example,
        // cycle 4 gives half of a 20 to 80 peak.
        val speed = (if (driving) minOf(1.0, minOf(cycle / 8, (60 - cycle) / 6)) else 0.0) * (50 + 30 * sin(t / 9))
        val load = if (driving) (0.4 * speed / 80 + 0.25 + sin(t / 4) * 0.1).coerceIn(0.1, 0.95) else 0.05
        // Idle is 800 rpm. The top load of 0.95 gives 800 + 2280 = 3080.
        val rpm = 800 + (if (driving) 2400 * load else 0.0)
        // Coolant rises from 20 towards 90. At t = 90 s it is about 20 + 0.632 × 70 ≈ 64.
        val coolant = 20 + (1 - exp(-t / 90)) * 70

        // Values use the standard PID encodings: coolant is offset by +40, and RPM is sent in
        // quarters, so 800 rpm gives word 3200, which is "0C80".
        return when (cmd) {
            "ATZ" -> "\r\rELM327 v1.5"
            "ATRV" -> "%.1fV".format(Locale.US, (if (driving) 13.9 else 12.6) + sin(t / 3) * 0.2)
            "ATDPN" -> "A6"
            // -- mode 01: which PIDs this "car" supports (a bitmask each) --
            "0100" -> "41009E3E8003"
            "0120" -> "41208002A001"
            "0140" -> "414044000011"
            "0160" -> "416000000001"
            "0180" -> "418000000001"
            "01A0" -> "41A004000000"
            // -- mode 01: single PIDs --
            "0121" -> "41210000"
            "0131" -> "4131" + word(1234.0)
            "01A6" -> "41A6" + "%08X".format((t / 36 * 10 * 0.5 + 482134.0).toLong())
            "0104" -> "4104" + byte(255 * (0.7 * load + 0.15))
            "0105" -> "4105" + byte(coolant + 40)
            "0106" -> "4106" + byte(128 + 3 * sin(t))
            "0107" -> "4107" + byte(130.0)
            "010B" -> "410B" + byte(25 + 70 * load)
            "010C" -> "410C" + word(rpm * 4)
            "010D" -> "410D" + byte(speed)
            "010E" -> "410E" + byte(152.0)
            "010F" -> "410F" + byte(75.0)
            "0111" -> "4111" + byte(255 * (0.7 * load + 0.1))
            "0142" -> "4142" + word(14100.0)
            "015C" -> "415C" + byte(coolant + 5 + 40)
            "011F" -> "411F" + word(t)
            "012F" -> "412F" + byte(158.1)
            "0133" -> "4133" + byte(101.0)
            "0146" -> "4146" + byte(68.0)
            // any other AT command is acknowledged
            else -> if (cmd.startsWith("AT")) "OK" else "NO DATA"
        }
    }

    /**
     * Clamped so every value fits in one byte. For example, byte(300.0) gives "FF".
     */
    private fun byte(v: Double) = "%02X".format(v.toInt().coerceIn(0, 255))
    private fun word(v: Double) = "%04X".format(v.toInt().coerceIn(0, 65535))
}
