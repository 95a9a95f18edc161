package com.obtevan.myandroidauto.obd

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.obtevan.myandroidauto.AnalogDial
import org.json.JSONArray
import org.json.JSONObject
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.ArrayDeque
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Reads live car values from an OBD-II adapter (ELM327) — over Bluetooth, BLE, TCP or
 * whatever the extras open — and works out mileage per litre from them.
 */
class ObdLink(private val context: Context) {

    // the live readings of the last round; [readingsAt] says when they were taken
    @Volatile var readings: Map<String, Double> = emptyMap()
        private set
    @Volatile var readingsAt = 0L
        private set
    /** the mileage to show, in km per litre */
    @Volatile var mileage: Double? = null
        private set
    @Volatile var mileageAt = 0L
        private set
    /** the car's RPM, fast-polled while [fastRpm] is on */
    @Volatile var rpm: Double? = null
        private set
    @Volatile var rpmAt = 0L
        private set

    @Volatile var status: String = ""
        private set(value) {
            // every change of the on-screen status also goes to the event log
            if (field != value) note("state: ${if (value.isEmpty()) "off" else value}")
            field = value
        }
    val isRunning get() = running

    @Volatile private var running = false
    @Volatile var fastRpm = false
    private var thread: Thread? = null
    private var socket: Closeable? = null

    /** the latest health readings (fuel %, coolant) — sampled on their own slow tempo, not every poll */
    val health: MutableMap<String, Double> = ConcurrentHashMap()
    /** when the health readings were last refreshed */
    @Volatile var healthReadAt = 0L
        private set
    private var healthAt = 0L
    /** distance not yet added to the service odometer */
    private var pendingKm = 0.0
    // mileage measured over the last few seconds alone, from speed and fuel rate,
    // and held steady between updates
    private var windowKmpl: Double? = null
    private val window = ArrayDeque<DoubleArray>()
    private var lastWindowShown = 0L

    private var tripKm = 0.0
    private var tripLitres = 0.0
    private var lastTickAt = 0L

    fun start() {
        // A second start while running is ignored. With no adapter chosen, the status is cleared
        // and no thread is made.
        if (running) return
        val target = target(context)
        if (target.isEmpty()) { status = ""; return }
        running = true
        thread = Thread({ loop(target) }, "obd").also { it.start() }
    }

    fun stop() {
        running = false
        // Closing the socket makes an open connect or read fail, and the interrupt ends any sleep,
        // so the thread leaves its loop.
        runCatching { socket?.close() }
        thread?.interrupt()
        thread = null
        mileage = null
        readings = emptyMap()
    }

    fun restart() { stop(); start() }

    /** mirror a line into the event log — cheap, never throws */
    private fun note(line: String) { runCatching { extras?.log(context, line) } }

    private var linkTarget = ""

    private fun loop(target: String) {
        linkTarget = target
        var backoff = 2_000L
        while (running) {
            val t0 = SystemClock.elapsedRealtime()
            // rounds counts rounds on this connection only, for the log lines.
            rounds = 0
            try {
                note("connecting to $target (${label(context)})")
                status = "connecting…"
                val (input, output) = open(target)
                note("link open after ${SystemClock.elapsedRealtime() - t0} ms")
                status = "connected"
                extras?.log(context, "Connected")
                // A link that opens resets the wait, and so does a poll that ends without an
                // error.
                backoff = 2_000L
                poll(Elm(input, output) { note(it) })
                note("reading stopped after ${(SystemClock.elapsedRealtime() - t0) / 1000} s, $rounds rounds")
                backoff = 2_000L
            } catch (e: InterruptedException) {
                note("stopped"); return
            } catch (e: Exception) {
                Log.w(TAG, "OBD link: ${e.message}")
                note("DROPPED after ${(SystemClock.elapsedRealtime() - t0) / 1000} s, $rounds rounds: $e")
                status = "not connected (${e.message ?: e.javaClass.simpleName}), retrying"
                extras?.log(context, "Not connected: ${e.message ?: e.javaClass.simpleName}")
            }
            // Whatever ended the link, the last mileage is not left on screen while reconnecting.
            mileage = null
            runCatching { socket?.close() }
            if (!running) return
            note("trying again in ${backoff / 1000} s")
            // An interrupt during the wait, as stop sends, ends the thread.
            try { Thread.sleep(backoff) } catch (e: InterruptedException) { return }
            // the wait doubles each time, capped far lower for USB than for Bluetooth
            val cap = if (target.startsWith("usb:")) 4_000L else 30_000L
            backoff = (backoff * 2).coerceAtMost(cap)
        }
    }

    private fun open(target: String): Pair<InputStream, OutputStream> {
        if (target == SIMULATOR) {
            val s = SimulatedAdapter(); socket = s
            val pipe = s.open()
            return pipe.input to pipe.output
        }

        // the extras get the first chance to open the target themselves
        extras?.open(context, target) { status = "connecting… ($it)" }?.let { (s, io) ->
            socket = s; return io
        }

        if (target.startsWith("tcp:")) {
            // a Wi-Fi adapter, reached over TCP ("tcp:host:port", port 35000 by default)
            val hostPort = target.removePrefix("tcp:")
            val host = hostPort.substringBeforeLast(':')
            // The port is whatever follows the last colon. "tcp:host" with no port, or with a
            // non-numeric one, uses 35000.
            val port = hostPort.substringAfterLast(':').toIntOrNull() ?: 35_000
            val s = Socket()
            // The connect gives up after 5 s. No-delay sends each short command at once instead of
            // holding it back to batch.
            s.connect(InetSocketAddress(host, port), 5_000)
            s.tcpNoDelay = true
            socket = s
            return s.getInputStream() to s.getOutputStream()
        }

        val adapter = BluetoothAdapter.getDefaultAdapter() ?: throw IOException("no Bluetooth on this phone")
        if (!adapter.isEnabled) throw IOException("Bluetooth is off")
        // "ble:" targets a Bluetooth LE dongle; anything else is Classic
        val ble = target.startsWith("ble:")
        val device = adapter.getRemoteDevice(target.substringAfter(':'))
        // An ongoing discovery scan slows a Bluetooth connect, so it is cancelled first.
        adapter.cancelDiscovery()

        if (ble) return openBle(device)

        // with the extras on, they open the Classic link; a dual-mode device
        // they can't reach is tried over BLE instead
        val ex = extras
        if (ex != null && ex.on) {
            val s: BluetoothSocket = try {
                ex.bluetooth(context, device) { status = "connecting… ($it)" }
            } catch (e: IOException) {
                // Only a dual-mode device falls back to BLE. For any other device the failure is
                // passed on.
                if (device.type != BluetoothDevice.DEVICE_TYPE_DUAL) throw e
                return openBle(device)
            }
            socket = s
            return s.inputStream to s.outputStream
        }

        var made: BluetoothSocket? = null
        val s: BluetoothSocket = try {
            device.createRfcommSocketToServiceRecord(SPP_UUID).also { made = it; it.connect() }
        } catch (first: IOException) {
            runCatching { made?.close() }
            made = null
            // some clone adapters refuse the proper way; channel 1 usually still answers
            try {
                // createRfcommSocket is hidden API, so it is reached by reflection. It opens
                // RFCOMM channel 1 directly, with no service lookup.
                val insecure = device.javaClass.getMethod("createRfcommSocket", Int::class.java)
                    .invoke(device, 1) as BluetoothSocket
                made = insecure
                insecure.also { it.connect() }
            } catch (e: Exception) {
                runCatching { made?.close() }
                // if a Classic link can't be made to this device, its real transport
                // may be BLE; try that before giving up on the saved address.
                if (device.type == BluetoothDevice.DEVICE_TYPE_DUAL) return openBle(device)
                val name = device.name ?: device.address
                throw IOException("could not reach $name (in use by another app, or out of range)")
            }
        }
        socket = s
        return s.inputStream to s.outputStream
    }

    private fun openBle(device: BluetoothDevice): Pair<InputStream, OutputStream> {
        val link = BleLink(context, device)
        socket = link
        val pipe = link.open()
        return pipe.input to pipe.output
    }

    private var rounds = 0

    private fun poll(elm: Elm) {
        elm.init()
        val litres = engineLitres(context)
        // Targets starting with usb:303A are treated as a bridge that answers #STATUS?.
        val clone = linkTarget.startsWith("usb:303A")
        // a usb:303A bridge is asked for its own counters once a minute
        var lastCounters = SystemClock.elapsedRealtime()
        val v = HashMap<String, Double>()
        var lastRound = 0L
        note("car answers PIDs: " + elm.supported.sorted().joinToString(" ") { "%02X".format(it) } +
            ", protocol ${elm.protocol}")
        var lastWait = 0L
        while (running) {
            // until the car answers, probe it again every 4 s
            if (!elm.carReady) {
                if (SystemClock.elapsedRealtime() - lastWait > 4_000) {
                    lastWait = SystemClock.elapsedRealtime()
                    status = if (elm.probe()) "connected" else "connected, waiting for the car (ignition on?)"
                }
                Thread.sleep(500)
                continue
            }
            if (fastRpm) {
                val before = rpmAt
                readRpm(elm, v)
                // With no new RPM value on this pass, wait 200 ms so a silent car isn't asked in a
                // tight loop.
                if (rpmAt == before) Thread.sleep(200)
                continue
            }

            // read every gauge you're watching, plus the ones mileage needs
            val monitor = monitorIds(context)
                .mapNotNull { ObdParams.byId(it) }
            // The set keeps order and drops duplicates: mileage inputs come first, then each
            // monitored gauge, or its inputs when it is derived.
            val wanted = LinkedHashSet(ObdParams.MILEAGE.needs)
            for (p in monitor) if (p.needs.isEmpty()) wanted += p.id else wanted += p.needs
            for (id in wanted) {
                // fast RPM was asked for — end this round early
                if (fastRpm) break
                val p = ObdParams.byId(id) ?: continue
                val pid = p.pid
                val value: Double? = when {
                    p === ObdParams.BATTERY -> elm.voltage()
                    pid == null -> null
                    // only ask for PIDs the car says it answers; with no list, try them all
                    elm.supported.isEmpty() || pid in elm.supported -> elm.readBytes(pid)?.let { p.decode(it) }
                    else -> null
                }
                // A reading the car didn't give this round is removed, so v never carries a stale
                // value forward.
                if (value != null) v[id] = value else v.remove(id)
            }
            val now = SystemClock.elapsedRealtime()
            rounds++
            if (clone && now - lastCounters >= 60_000) {
                lastCounters = now
                elm.bridgeCounters()
            }
            val ms = if (lastRound > 0) now - lastRound else 0
            lastRound = now
            note("round $rounds, $ms ms: " + wanted.joinToString(" ") {
                "$it=" + (v[it]?.let { x -> "%.1f".format(Locale.US, x) } ?: "--")
            })

            // measure mileage from speed and fuel rate
            val km = economy(v, litres)
            val speed = v["0D"]
            val fuel = ObdParams.fuelLitresPerHour(v, litres)
            // hours since the last round; the first round counts as a long gap
            val dt = if (lastTickAt > 0) (now - lastTickAt) / 3_600_000.0 else 1.0
            if (speed != null && fuel != null && dt < 0.01) {
                // km/h × hours = km: 60 km/h over a 1 s round (dt ≈ 0.000278) adds about 0.0167
                // km.
                tripKm += speed * dt
                tripLitres += fuel * dt
            }
            // a short rolling window of distance and fuel, kept apart from the trip
            // totals above; a long gap between rounds starts it afresh
            if (dt < 0.01) {
                if (speed != null && fuel != null)
                    window.addLast(doubleArrayOf(now.toDouble(), speed * dt, fuel * dt))
            } else if (dt >= 0.01) {
                window.clear()
            }
            // Entries older than 5 s are dropped, but at least three are always kept, so a slow
            // round rate still leaves something to average.
            while (window.size > 3 && now - window.first()[0] > 5_000)
                window.removeFirst()
            // average over the window and update what's shown once a second at most
            if (now - lastWindowShown >= 1_000) {
                lastWindowShown = now
                val wk = window.sumOf { it[1] }
                val wl = window.sumOf { it[2] }
                // This is the window span in hours. The 1e-9 keeps a one-entry window from
                // dividing by zero.
                val wt = if (window.isEmpty()) 0.0
                         else (now - window.first()[0]) / 3_600_000.0 + 1e-9
                // A figure needs two entries and an average of at least 2 km/h over the window;
                // e.g. 0.05 km in 0.001 h is 50 km/h.
                windowKmpl = if (window.size >= 2 && wk / wt >= 2.0)
                    // With no fuel used over the window the figure shows the 99.9 ceiling. Any
                    // other figure is capped there too.
                    if (wl <= 0) 99.9 else (wk / wl).coerceAtMost(99.9)
                else null   // stopped, or too little data — show nothing
            }
            lastTickAt = now

            // fuel level and coolant, sampled every 20 s
            if (now - healthAt > 20_000) {
                healthAt = now
                for (p in listOf(ObdParams.FUEL_LEVEL, ObdParams.COOLANT)) {
                    val known = v[p.id]
                    // A value already read this round is reused instead of asking the car again.
                    if (known != null) { health[p.id] = known; continue }
                    val pid = p.pid ?: continue
                    if (elm.supported.isEmpty() || pid in elm.supported) {
                        val bytes = elm.readBytes(pid)
                        if (bytes != null) p.decode(bytes)?.let { health[p.id] = it }
                    }
                }
                healthReadAt = now
            }

            // your own service odometer runs off distance
            if (speed != null && dt < 0.01) {
                pendingKm += speed * dt
                // The stored odometer is written only once 0.2 km has gathered, about every 12 s
                // at 60 km/h.
                if (pendingKm >= 0.2) { addServiceKm(context, pendingKm); pendingKm = 0.0 }
            }

            val next = HashMap(v).apply {
                if (km != null) this[ObdParams.MILEAGE.id] = km
                windowKmpl?.let { this[ObdParams.SMOOTH_MILEAGE.id] = it }
                // derived readings published under their own ids for the dials
                speed?.let { this[ObdParams.SPEED_DIAL.id] = it }
                v[ObdParams.RPM.id]?.let { this[ObdParams.RPM_DIAL.id] = it }
                if (fuel != null && speed != null && speed >= 2.0)
                    // L/h ÷ km/h × 100 gives litres per 100 km: 6 L/h at 60 km/h gives 10. Below 2
                    // km/h no figure is published.
                    this[ObdParams.FUEL_PER_100.id] = (fuel * 100 / speed).coerceAtMost(99.9)
                if (tripLitres >= 0.01 && tripKm >= 0.1)
                    // The trip average appears only after 0.1 km and 0.01 L, so the first seconds
                    // show no wild ratios. It is capped at 99.9 like the others.
                    this[ObdParams.AVG_MILEAGE.id] = (tripKm / tripLitres).coerceAtMost(99.9)
            }
            readings = next
            readingsAt = now
            // prefer the mileage gauge you monitor; otherwise the steady or the
            // instant figure measured here
            val carKnown = monitor.firstOrNull { it.id in ObdParams.MILEAGE_IDS }?.id
            // A monitored mileage gauge wins even when this round has no value for it, which
            // leaves mileage null.
            mileage = if (carKnown != null) next[carKnown]
                      else if (steadyMileage(context)) windowKmpl else km
            mileageAt = now
        }
    }

    private fun readRpm(elm: Elm, v: HashMap<String, Double>) {
        val pid = ObdParams.RPM.pid ?: return
        if (elm.supported.isNotEmpty() && pid !in elm.supported) return
        val bytes = elm.readBytes(pid) ?: return
        val value = ObdParams.RPM.decode(bytes) ?: return
        v[ObdParams.RPM.id] = value
        rpm = value
        rpmAt = SystemClock.elapsedRealtime()
    }

    /** kilometres per litre from whatever this car gives: the fuel rate (5E),
     *  else the MAF (10), else a speed-density estimate. */
    private fun economy(v: Map<String, Double>, litres: Double): Double? {
        val speed = v["0D"]
        // no figure while standing still
        if (speed == null || speed < 2.0) return null

        // current fuel use, in litres per hour
        val fuelLph: Double = v["5E"] ?: run {
            val maf: Double = v["10"] ?: run {       // MAF: grams/sec
                // Speed-Density: air mass from manifold pressure, RPM and intake temperature
                val kpaHg = v["0B"] ?: return null               // manifold pressure
                val rpm = v["0C"] ?: return null
                val airC = v["0F"] ?: 35.0                       // intake air temperature
                val eff = 0.85                                   // volumetric efficiency
                val revsPerFill = 2.0                            // four-stroke: 2 revs per cycle
                // Engine volume swept per second, scaled by volumetric efficiency. For 2000 rpm
                // and 1.0 litres: 2000 / 2 / 60 = 16.67 fills per second, × 0.001 m³ × 0.85 ≈
                // 0.0142 m³/s.
                val airPerSec = rpm / revsPerFill / 60 * litres / 1000 * eff   // m³/s
                // Air mass comes from the ideal gas law (pressure in Pa, temperature in kelvin,
                // 287.05 for air), then kg becomes g. At 50 kPa and 35 °C: 50000 × 0.0142 /
                // (308.15 × 287.05) ≈ 0.008 kg/s, so about 8 g/s.
                1000 * (kpaHg * 1000 * airPerSec / ((airC + 273.15) * 287.05))
            }
            // Grams per second become litres per hour. A MAF of 10 g/s gives 10 × 3600 / 10833.9 ≈
            // 3.3 L/h, which at 60 km/h is about 18 km/l.
            maf * 3600 / 10833.9
        }
        // A zero or negative fuel rate reads as the 99.9 ceiling instead of a division by zero.
        if (fuelLph <= 0) return 99.9
        return (speed / fuelLph).coerceAtMost(99.9)
    }

    /** An ELM327 (or a clone pretending to be one). Text in, text out. */
    class Elm(
        private val input: InputStream,
        private val output: OutputStream,
        private val note: (String) -> Unit,
    ) {
        private val buf = ByteArray(1024)
        private val pending = StringBuilder()

        var protocol = ""
        /** the engine-ECU PIDs this car answers — empty means we couldn't ask,
         *  in which case callers should attempt all */
        var supported: Set<Int> = emptySet()
        /** true once the car has answered the PID probe */
        var carReady = false

        // every exchange is logged only while the link is being set up
        private var setUp = true
        // the learned typical reply time; the first try waits about four times that
        private var typicalMs = 300.0

        fun init() {
            send("ATZ", 4_000)  // reset
            send("ATE0")        // echo off
            send("ATL0")        // linefeeds off
            send("ATS0")        // spaces off
            send("ATH0")        // headers off
            send("ATSP0")       // protocol: let the car pick
            send("ATAT1")       // adaptive timing
            probe()             // find out what THIS car answers
            setUp = false
        }

        /**
         * Ask the car which PIDs it answers to (mode 01 bitmask: 00/20/40/...).
         * Returns whether the car answered.
         */
        fun probe(): Boolean {
            // The long limit covers the protocol search that ATSP0 leaves to the first request. If
            // there is no readable 41 00 reply, false is returned and supported and carReady stay
            // as they were.
            val bytes = bytes(send("0100", 15_000), 0x00) ?: return false
            val found = LinkedHashSet<Int>()
            var b: List<Int>? = bytes
            var base = 0
            while (b != null && b.size >= 4) {
                // Bits are read most-significant first across the four bytes, and bit i marks PID
                // base+i+1. For example, a first byte of 0xBE (1011 1110) in block 00 gives PIDs
                // 01, 03, 04, 05, 06 and 07.
                for (i in 0 until 32) if ((b[i / 8] shr (7 - i % 8)) and 1 == 1) found += base + i + 1
                base += 32
                // the last bit of each block says whether the next block exists
                if (base > 0xA0 || base !in found) break
                b = bytes(send("01%02X".format(base), 3_000), base)
            }
            supported = found
            protocol = send("ATDPN", 2_000).trim()
            carReady = true
            return true
        }

        /** the data bytes of the car's reply to mode 01 [pid], or null */
        fun readBytes(pid: Int): List<Int>? {
            val cmd = "%02X%02X".format(1, pid)
            val reply = send(cmd, 3_000)
            bytes(reply, pid)?.let { return it }
            // the car says it can't answer — no point asking again
            if ("NO DATA" in reply || "UNABLE" in reply || '?' in reply) {
                note("$cmd answered: ${reply.replace("\n", " ").take(60)}")
                return null
            }
            // any other unreadable reply is asked once more
            note("$cmd answered: ${reply.replace("\n", " ").take(60)}, asking again")
            val second = send(cmd, 3_000)
            val again = bytes(second, pid)
            if (again == null)
                note("$cmd answered: ${second.replace("\n", " ").take(60)}")
            return again
        }

        /** ask a bridge for its own counters (#STATUS?) and log the reply line */
        fun bridgeCounters() {
            try {
                pending.setLength(0)
                output.write("#STATUS?\r".toByteArray(Charsets.US_ASCII))
                output.flush()
                val deadline = SystemClock.elapsedRealtime() + 500
                while (SystemClock.elapsedRealtime() < deadline) {
                    val at = pending.indexOf("#STATUS:")
                    // Stop once the #STATUS: line is complete up to its newline; otherwise give up
                    // after 500 ms.
                    if (at >= 0 && pending.indexOf("\n", at).let { it > 0 }) break
                    if (input.available() <= 0) { Thread.sleep(10); continue }
                    val read = input.read(buf)
                    if (read < 0) break
                    pending.append(String(buf, 0, read, Charsets.US_ASCII))
                }
                val at = pending.indexOf("#STATUS:")
                if (at >= 0) note("Bridge counters: " + pending.substring(at).lineSequence().first().trim())
                pending.setLength(0)
            } catch (e: IOException) { note("Bridge counters: $e") }
        }

        fun voltage(): Double? =
            Regex("""(\d+(?:\.\d+)?)\s*V""").find(send("ATRV", 2_000))?.groupValues?.get(1)?.toDoubleOrNull()

        // the data bytes after "41 <pid>" in the first line that has them; case-blind
        private fun bytes(response: String, pid: Int): List<Int>? {
            // Pid 0x0C gives "410C". A line "41 0C 1A F8" becomes "410C1AF8", whose rest parses to
            // [0x1A, 0xF8]. An empty, odd-length or non-hex rest moves on to the next line.
            val prefix = "41%02X".format(pid)
            return response.lineSequence()                        // one line per ECU that answered
                .map { it.replace(" ", "").uppercase(Locale.ROOT) }
                .firstNotNullOfOrNull { line ->
                    val at = line.indexOf(prefix)
                    val hex = if (at < 0) return@firstNotNullOfOrNull null else line.substring(at + prefix.length)
                    if (hex.isEmpty() || hex.length % 2 != 0 || hex.any { it !in "0123456789ABCDEF" }) null
                    else hex.chunked(2).map { b -> b.toInt(16) }
                }
        }

        /**
         * Send one command and return the reply, read to the prompt. Asks with a
         * short window first and longer ones after; throws if no try got a reply.
         */
        fun send(command: String, timeoutMs: Long = 2_000): String {
            // The first try waits four times the learned reply time, held between 0.5 and 1.5 s
            // and never past the caller's limit. With typicalMs at 300 that is 1200 ms, so a 3000
            // ms command tries 1200, 2400, then 3000 ms.
            val brief = (typicalMs * 4).toLong().coerceIn(500, 1_500).coerceAtMost(timeoutMs)
            // Commands allowed more than 3 s (ATZ, the first 0100) get their full limit first,
            // then one 3 s retry.
            val tries = if (timeoutMs <= 3_000) longOf(brief, brief * 2, timeoutMs)
                        else longOf(timeoutMs, 3_000)
            for ((n, window) in tries.withIndex()) {
                val start = SystemClock.elapsedRealtime()
                val reply = sendOnce(command, window)
                val took = SystemClock.elapsedRealtime() - start
                if (reply == null) {
                    // no reply in this window — try the next one
                    note("no reply to $command in $window ms (try ${n + 1}); had: " +
                         pending.toString().take(60).replace("\r", " "))
                    continue
                }
                // a reply cut off by a late answer is asked again, unless this was the last try
                if ("STOPPED" in reply && n < tries.size - 1) {
                    note("$command was cut off by a late answer (try ${n + 1})")
                    continue
                }
                if (n > 0) note("$command answered on try ${n + 1} after $took ms")
                else if (timeoutMs <= 3_000) typicalMs = typicalMs * 0.9 + took * 0.1
                return reply
            }
            throw IOException("no reply to $command")
        }

        private fun longOf(vararg v: Long) = v

        /** one try: write the command, read until the prompt; null if none came in time */
        private fun sendOnce(command: String, timeoutMs: Long): String? {
            // anything still in the backlog is from an earlier reply
            pending.setLength(0)
            val started = SystemClock.elapsedRealtime()
            output.write("$command\r".toByteArray(Charsets.US_ASCII))
            output.flush()
            val deadline = started + timeoutMs
            // The ELM327 ends every reply with a ">" prompt, so reading stops there or at the
            // deadline.
            while (pending.indexOf(">") < 0) {
                if (SystemClock.elapsedRealtime() > deadline) return null
                // poll rather than block, so the deadline holds
                if (input.available() <= 0) { Thread.sleep(10); continue }
                val read = input.read(buf)
                if (read < 0) throw IOException("adapter link closed")
                pending.append(String(buf, 0, read, Charsets.US_ASCII))
            }
            val at = pending.indexOf(">")
            val reply = pending.substring(0, at)
            // drop NUL padding
            val clean = reply.replace("\u0000", "")
            pending.delete(0, at + 1)   // keep anything after the prompt
            if (setUp) note("$command -> ${clean.trim().replace("\r", " ").replace("\n", " ").take(80)} (${SystemClock.elapsedRealtime() - started} ms)")
            return clean.lines()
                .map { it.trim() }
                // drop the echo, SEARCHING... and the bridge's own #-lines
                .filter { it.isNotEmpty() && it != command && it != "SEARCHING..." && !it.startsWith("#") }
                .joinToString("\n")
        }
    }

    companion object {
        const val SIMULATOR = "sim"
        private const val TAG = "ObdLink"

        /** optional add-ons: logging and further ways to open a link */
        @Volatile var extras: ObdExtras? = null

        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        private fun prefs(c: Context) = c.getSharedPreferences("obd", Context.MODE_PRIVATE)

        /** the live readings + connection state + the user's tile config, as JSON-ready data */
        fun json(context: Context, o: ObdLink?): JSONObject {
            // Readings older than 6 s are stale: live is false and no tile gets a value.
            val fresh = o != null && SystemClock.elapsedRealtime() - o.readingsAt < 6_000
            val readings = if (fresh) o!!.readings else emptyMap()
            val tiles = JSONArray()
            monitorIds(context).mapNotNull { ObdParams.byId(it) }.forEach { p ->
                val tile = JSONObject().put("id", p.id).put("name", p.name).put("unit", p.unit)
                    .put("decimals", p.decimals)
                // the speed dial gets the user's limit; dials get their style
                if (p === ObdParams.SPEED_DIAL) tile.put("limit", maxSpeed(context))
                if (AnalogDial.isDial(p.id)) tile.put("style", dialStyle(context))
                readings[p.id]?.let {
                    tile.put("value", it)
                    if (p.id in ObdParams.MILEAGE_IDS) {
                        // The value is rounded to whole km/l. Colour 0 means no minimum is set,
                        // and then neither colour nor breached is added.
                        val colour = mileageColour(context, Math.round(it).toInt())
                        if (colour != 0) { tile.put("colour", colour); tile.put("breached", Math.round(it).toInt() < minMileage(context)) }
                    }
                    // speed over the limit is flagged too, in its own two colours
                    val limit = maxSpeed(context)
                    // For speed tiles this sets colour and breached, replacing anything set above.
                    // A limit of 0 leaves them unset.
                    if ((p === ObdParams.SPEED || p === ObdParams.SPEED_DIAL) && limit > 0) {
                        val over = Math.round(it).toInt() > limit
                        tile.put("breached", over)
                        tile.put("colour", if (over) speedBadColour(context) else speedOkColour(context))
                    }
                }
                tiles.put(tile)
            }
            return JSONObject()
                .put("adapter", target(context).isNotEmpty())
                .put("status", o?.status ?: "")
                .put("label", label(context))
                .put("live", fresh)
                .put("beep", beep(context))
                .put("tiles", tiles)
                .put("settings", settings(context))
        }

        /** kilometres covered since the last service, as counted by our own odometer */
        fun serviceKm(context: Context): Double = prefs(context).getFloat("serviceKm", 0f).toDouble()

        /** the service interval, in km */
        fun serviceEveryKm(context: Context): Int = prefs(context).getInt("serviceEvery", 5_000)

        /**
         * This is a read-modify-write of the stored total, so it is synchronized to keep two adds
         * from losing one. The total is stored as a float.
         */
        @Synchronized fun addServiceKm(context: Context, km: Double) {
            prefs(context).edit().putFloat("serviceKm", (serviceKm(context) + km).toFloat()).apply()
        }

        fun serviceDone(context: Context) {
            prefs(context).edit().putFloat("serviceKm", 0f).apply()
        }

        /** the chosen adapter — "" until one is picked. The simulator is not
         *  offered while the extras are on. */
        fun target(context: Context): String {
            val saved = prefs(context).getString("target", "") ?: ""
            val ex = extras
            // A saved simulator target reads as no target while the extras are on.
            return if (ex != null && ex.on && saved == SIMULATOR) "" else saved
        }

        fun setTarget(context: Context, target: String, label: String) {
            prefs(context).edit().putString("target", target).putString("label", label).apply()
        }

        fun label(context: Context): String = prefs(context).getString("label", "") ?: ""

        /** show the steady mileage, averaged over a few seconds, instead of the
         *  instant one. On by default: a number you can actually read beats a jumping one. */
        fun steadyMileage(context: Context): Boolean = prefs(context).getBoolean("steady", true)

        fun setSteadyMileage(context: Context, on: Boolean) {
            prefs(context).edit().putBoolean("steady", on).apply()
        }

        /** the two colours the tile toggles between when mileage is above / below
         *  your minimum. Green/red by default. */
        fun mileageOkColour(context: Context): Int = prefs(context).getInt("colourOk", 0xFF00E5A0.toInt())
        fun mileageBadColour(context: Context): Int = prefs(context).getInt("colourBad", 0xFFFF5252.toInt())
        fun setMileageColours(context: Context, ok: Int, bad: Int) {
            prefs(context).edit().putInt("colourOk", ok).putInt("colourBad", bad).apply()
        }

        /** 0 when there is no minimum to judge against, otherwise the right colour */
        fun mileageColour(context: Context, shownKmpl: Int): Int {
            val min = minMileage(context)
            // With no minimum set, or nothing positive to show, there is no colour.
            if (min <= 0 || shownKmpl <= 0) return 0
            return if (shownKmpl < min) mileageBadColour(context) else mileageOkColour(context)
        }

        /** percent, 0..100 */
        fun mileageVisibility(context: Context): Int = prefs(context).getInt("visibility", 10)
        fun setMileageVisibility(context: Context, percent: Int) {
            prefs(context).edit().putInt("visibility", percent.coerceIn(0, 100)).apply()
        }
        /** percent, 20..70 */
        fun mileageSize(context: Context): Int = prefs(context).getInt("size", 70)
        fun setMileageSize(context: Context, percent: Int) {
            prefs(context).edit().putInt("size", percent.coerceIn(20, 70)).apply()
        }

        /** mileage floor for the beep, in kmpl (0 = never) */
        fun minMileage(context: Context): Int = prefs(context).getInt("minMileage", 15)
        fun setMinMileage(context: Context, kmPerLitre: Int) {
            prefs(context).edit().putInt("minMileage", kmPerLitre.coerceIn(0, 30)).apply()
        }

        /** the user's settings as one JSON object */
        private fun settings(context: Context) = JSONObject()
            .put("dialStyle", dialStyle(context))
            .put("maxSpeed", maxSpeed(context))
            .put("speedOk", speedOkColour(context))
            .put("speedBad", speedBadColour(context))
            .put("minMileage", minMileage(context))
            .put("colourOk", mileageOkColour(context))
            .put("colourBad", mileageBadColour(context))
            .put("steady", steadyMileage(context))
            .put("beep", beep(context))
            .put("litres", engineLitres(context))

        fun keepSettings(context: Context, s: JSONObject) {
            // skip the write when nothing changed since the last one
            val json = s.toString()
            // The whole incoming object is compared as text with the last one kept, so the same
            // values in a different key order still cause a write.
            if (prefs(context).getString("kept", null) == json) return
            // Keys missing from s keep their current stored values.
            prefs(context).edit().putString("kept", json)
                .putString("dialStyle", s.optString("dialStyle", dialStyle(context)))
                .putInt("maxSpeed", s.optInt("maxSpeed", maxSpeed(context)))
                .putInt("speedOk", s.optInt("speedOk", speedOkColour(context)))
                .putInt("speedBad", s.optInt("speedBad", speedBadColour(context)))
                .putInt("minMileage", s.optInt("minMileage", minMileage(context)))
                .putInt("colourOk", s.optInt("colourOk", mileageOkColour(context)))
                .putInt("colourBad", s.optInt("colourBad", mileageBadColour(context)))
                .putBoolean("steady", s.optBoolean("steady", steadyMileage(context)))
                .putBoolean("beep", s.optBoolean("beep", beep(context)))
                .putFloat("litres", s.optDouble("litres", engineLitres(context)).toFloat())
                .apply()
        }

        /** the analog dial style — "ring" by default */
        fun dialStyle(context: Context): String = prefs(context).getString("dialStyle", null) ?: "ring"
        fun setDialStyle(context: Context, style: String) {
            prefs(context).edit().putString("dialStyle", style).apply()
        }

        /** the speed limit in km/h — 0 means none */
        fun maxSpeed(context: Context): Int = prefs(context).getInt("maxSpeed", 0)
        fun setMaxSpeed(context: Context, kmh: Int) {
            prefs(context).edit().putInt("maxSpeed", kmh.coerceIn(0, 200)).apply()
        }

        /** the two colours the speed tile toggles between under / over the limit —
         *  same green/red as mileage */
        fun speedOkColour(context: Context): Int = prefs(context).getInt("speedOk", 0xFF00E5A0.toInt())
        fun speedBadColour(context: Context): Int = prefs(context).getInt("speedBad", 0xFFFF5252.toInt())
        fun setSpeedColours(context: Context, ok: Int, bad: Int) {
            prefs(context).edit().putInt("speedOk", ok).putInt("speedBad", bad).apply()
        }

        /** whether the warning beep is on */
        fun beep(context: Context): Boolean = prefs(context).getBoolean("beep", true)
        fun setBeep(context: Context, on: Boolean) {
            prefs(context).edit().putBoolean("beep", on).apply()
        }

        /** the gauges shown as tiles, in your order, as catalog ids */
        fun monitorIds(context: Context): List<String> {
            val raw = prefs(context).getString("monitor", null) ?: return ObdParams.DEFAULT_MONITOR
            // Blank ids and ids not in the catalog are dropped. A stored empty string gives an
            // empty list, not the default.
            return raw.split(',').filter { it.isNotBlank() && ObdParams.byId(it) != null }
        }

        fun setMonitorIds(context: Context, ids: List<String>) {
            // Only the first eight ids are stored.
            prefs(context).edit().putString("monitor", ids.take(8).joinToString(",")).apply()
        }

        /** engine displacement in litres, used to estimate mileage */
        fun engineLitres(context: Context): Double = prefs(context).getFloat("litres", 1.0f).toDouble()
        fun setEngineLitres(context: Context, litres: Double) {
            prefs(context).edit().putFloat("litres", litres.toFloat()).apply()
        }
    }
}
