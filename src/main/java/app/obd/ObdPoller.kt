/*
 * Polls an OBD dongle over a local simulator, TCP, classic Bluetooth or Bluetooth LE and turns its
 * replies into gauge values. start() checks the target and launches a worker thread, and
 * openTransport() opens the link and stores it in connection. runPolling() then configures the
 * adapter and loops while running is true. Each round queries the monitored PIDs, derives fuel
 * rate, mileage and trip sums, and publishes them through latestData and consumption. The volatile
 * fields are how that worker thread hands results to readers on other threads. stop() clears
 * running, closes the link to free a blocked read, and interrupts the thread.
 */
package app.obd

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.os.SystemClock
import app.background.DeferredAction
import com.obtevan.myandroidauto.carlink.CarLinkService
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.ArrayDeque
import java.util.HashMap
import java.util.LinkedHashSet
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Polls an OBD adapter (simulator, TCP or Bluetooth) in rounds and keeps the latest decoded values.
 */
class ObdPoller(val service: CarLinkService) {
    /**
     * Replaced with a new map each round rather than changed in place, so a reader on another
     * thread always sees one round's complete set.
     */
    @JvmField @Volatile var latestData: Map<String, Double> = emptyMap()
    /**
     * The figure the rest of the app reads as "current consumption": instant mileage, a monitored
     * default parameter, or the steady average, chosen at the end of each round.
     */
    @JvmField @Volatile var consumption: Double? = null
    @Volatile var lastUpdateTime = 0L
    @Volatile var lastMapTime = 0L

    /** Latest value of the single fast-polled parameter. */
    @Volatile var lastSample: Double? = null
    /** Short-window mileage average (distance / fuel over the last few seconds). */
    var averageConsumption: Double? = null
    /**
     * Each entry holds the km and litres added during one round, so summing a column gives the
     * totals over the window.
     */
    val samples: ArrayDeque<DoubleArray> = ArrayDeque()         // [tElapsedMs, km, litres]

    /** Cumulative trip distance/fuel — integrated while consumption readings are fresh. */
    var distanceSum = 0.0
    var fuelSum = 0.0
    /** Service kilometres not yet passed to [ObdPrefs] (flushed every 0.2 km). */
    var fuelAccumulator = 0.0
    /**
     * Set only when the 20 s slow-parameter refresh runs.
     */
    @Volatile var lastSlowWriteTime = 0L
    var lastAverageTime = 0L
    /**
     * Time of the previous multi-PID round. At 0, the first round gets dt = 1 h and is kept out of
     * every sum.
     */
    var prevRoundTime = 0L
    var roundCount = 0

    /** When the single-parameter path last got a value. */
    @Volatile var lastReplyTime = 0L
    /** Single-parameter OBD path: fast-poll only the selected PID, no slow background polls. */
    @Volatile var singlePid = false
    var lastSlowPollTime = 0L
    /** Time of the last signal seen on this link; 0 = none. */
    @JvmField @Volatile var lastDetectTime = 0L

    /** Latest values of the slowly polled parameters (fuel level, coolant). */
    @Volatile var pidValues = ConcurrentHashMap<String, Double>()

    /** Whether [lastDetectTime] lies within the last 5 s. */
    fun hasRecentSignal() : Boolean = lastDetectTime > 0
        && SystemClock.elapsedRealtime() - lastDetectTime < 5000L

    /** Whether this poller is running or has seen a recent signal. */
    fun isActive(): Boolean = running || hasRecentSignal()

    @Volatile var running = false
    @JvmField @Volatile var pendingStart = false              // start was asked for while a recent signal was still seen
    var worker : Thread? = null
    @Volatile var stateText = "" // empty = off, else a short status

    var deviceAddress = ""                          // address of the connected adapter
    var connection : Closeable? = null              // live OBD transport; close() breaks its blocked read

    /** Debug log hook; does nothing while [debugLog] is unset. */
    fun log(text: String) {
        // Exceptions from the log sink are swallowed, so a failing logger never ends the polling
        // thread.
        try {
            debugLog?.log(text)
        } catch (e: Exception) {
        }
    }

    /** Adapter setup and the polling loop; the protocol lives in [ObdLink]. */
    fun runPolling(link: ObdLink) {
        // Configure: reset, quiet, no spaces/linefeeds, no headers, automatic protocol, adaptive timing.
        link.sendCommand("ATZ", 4000L)
        link.sendCommand("ATE0", 2000L)
        link.sendCommand("ATL0", 2000L)
        link.sendCommand("ATS0", 2000L)
        link.sendCommand("ATH0", 2000L)
        link.sendCommand("ATSP0", 2000L)
        link.sendCommand("ATAT1", 2000L)
        // Discovery runs again in the idle branch below until it succeeds, so a car that is off at
        // setup can still be picked up later.
        link.discoverSupportedPids()
        link.verbose = false
        // Engine displacement, used only by the MAP-based air-flow estimate. It defaults to 1
        // litre when never set.
        val litres = service.getSharedPreferences("obd", 0).getFloat("litres", 1f).toDouble()
        var setupTime = SystemClock.elapsedRealtime()

        // Only USB adapters with this address prefix are asked for their "#STATUS?" counters.
        val isUsbBridge = deviceAddress.startsWith("usb:303A")

        // Decoded value per param id for the current round.
        val params = HashMap<String, Double>()

        log("car answers PIDs: " + link.supportedPids.sorted().joinToString(" ") { "%02X".format(it) } +
            ", protocol " + link.protocol)
        var prevStatusTime = 0L
        var lastRoundEnd = 0L

        // Only stop() ends this loop, by clearing running. No time limit or round limit is checked
        // here.
        while (running) {
            // Idle until the dongle is initialized, re-checking the car every 4 s.
            if (!link.initialized) {
                // The car is re-probed at most every 4 s, while the loop sleeps in 500 ms steps,
                // so the state text keeps up without flooding the adapter.
                if (SystemClock.elapsedRealtime() - prevStatusTime > 4000) {
                    prevStatusTime = SystemClock.elapsedRealtime()
                    setState(if (link.discoverSupportedPids()) "connected" else "connected, waiting for the car (ignition on?)")
                }
                Thread.sleep(500); continue
            }
            // While singlePid is set, every round polls only the rpm parameter and skips trip
            // sums, averages and the slow polls below.
            if (singlePid) {
                val before = lastReplyTime
                val param = ObdParams.rpmParam
                val pid = param.pid
                // An empty supportedPids list means support is unknown, so the PID is tried
                // anyway. A non-empty list blocks PIDs it does not contain.
                if (pid != null && (link.supportedPids.isEmpty() || link.supportedPids.contains(pid))) {
                    val bytes = link.queryPid(pid)
                    if (bytes != null) {
                        val value = param.decode(bytes)
                        if (value != null) {
                            params[param.id] = value
                            lastSample = value
                            lastReplyTime = SystemClock.elapsedRealtime()
                        }
                    }
                }
                // lastReplyTime is unchanged only when nothing was decoded, and the 200 ms pause
                // then keeps a silent car from being polled in a tight loop.
                if (lastReplyTime == before) Thread.sleep(200)
                continue                                            // skip the multi-PID machinery
            }

            val activeParamsIds = ObdPrefs.getMonitoredParams(service)
            val activeParams = activeParamsIds.mapNotNull { ObdParams.findById(it) }
            // PIDs that currently need polling, plus the PIDs their decode functions need.
            val pids = LinkedHashSet<String>(ObdParams.mileageParam.needs)
            for (param: ObdParam in activeParams)
            {
                if (param.needs.isEmpty()) {
                    pids.add(param.id)
                } else {
                    pids.addAll(param.needs)
                }
            }

            params.clear()
            for (pid in pids)
            {
                // Lets a switch to single-parameter mode take effect mid-round, without waiting
                // for the whole list.
                if (singlePid) { break }
                val param = ObdParams.findById(pid) ?: continue

                // Battery voltage comes from the dongle itself (ATRV).
                val value : Double? = if (param === ObdParams.batteryParam) {
                    // Takes the first number followed by "V" in the reply, so "12.6V" yields 12.6.
                    // Any other reply yields null.
                    val regex = Regex("(\\d+(?:\\.\\d+)?)\\s*V")
                    val response = link.sendCommand("ATRV", 2000L)
                    regex.find(response)?.groupValues?.get(1)?.toDoubleOrNull()
                } else {
                    if (param.pid != null && (link.supportedPids.isEmpty() || link.supportedPids.contains(param.pid))) {
                        val bytes = link.queryPid(param.pid)
                        if (bytes != null) param.decode(bytes) else null
                    }
                    else {
                        null
                    }
                }
                if (value != null) {
                    params[pid] = value
                }
                else {
                    // Removing a value that failed to decode keeps a stale reading from last round
                    // from showing as current.
                    params.remove(pid)
                }
            }
            // Bridge counters are requested only for matching USB addresses, at most once per 60
            // s, measured from setup or from the last request.
            val roundEnd = SystemClock.elapsedRealtime(); roundCount++; if (isUsbBridge && roundEnd - setupTime >= 60000L) {
                // Ask the bridge for its counters once a minute and log the first line of the reply.
                val logger = link.log
                val buffer = link.readBuffer
                val input = link.input
                val output = link.output
                val response = link.buffer
                try {
                    // The link's receive buffer is shared with normal PID traffic, so it is
                    // emptied before the request and again afterwards.
                    response.setLength(0)
                    val bytes = "#STATUS?\r".toByteArray(Charsets.UTF_8)
                    output.write(bytes)
                    output.flush()
                    val deadline = SystemClock.elapsedRealtime() + 500
                    // Reads until "#STATUS:" is followed by a line break or 500 ms pass. Checking
                    // available() with 10 ms sleeps keeps a blocking read() from running past the
                    // deadline.
                    while (SystemClock.elapsedRealtime() < deadline
                        && (!response.contains("#STATUS:") || response.indexOf("\n", response.indexOf("#STATUS:")) <= 0)) {
                        if (input.available() <= 0) {
                            Thread.sleep(10L)
                            continue
                        }
                        val read = input.read(buffer)
                        if (read < 0) {
                            break
                        }
                        response.append(String(buffer, 0, read, Charsets.UTF_8))
                    }
                    val start = response.indexOf("#STATUS:")
                    if (start >= 0) {
                        logger("Bridge counters: " + response.substring(start).lineSequence().first().trim())
                    }
                    response.setLength(0)
                } catch (e: IOException) {
                    logger("Bridge counters: $e")
                }
                setupTime = roundEnd
            }
            // A round's length is measured from the previous round's end, so the first round is
            // logged as 0 ms.
            log("round $roundCount, ${if (lastRoundEnd > 0) roundEnd - lastRoundEnd else 0} ms: " + pids.joinToString(" ") { "$it=${params[it]}" })

            val speedKmh = params["0D"]
            // Air mass flow: MAF (10), else estimated from MAP (0B), rpm (0C) and intake temperature (0F).
            val airFlow: Double? = params["10"] ?: run {
                val manifoldKpa = params["0B"]
                val rpm = params["0C"]
                // Speed-density estimate in g/s: pressure × displaced volume per second × 0.85 ÷
                // (R × T). For example, 50 kPa, 3000 rpm, 2.0 L and 35 °C give 50000 × 0.0425 ÷
                // 88454 × 1000 ≈ 24.0 g/s, and the next line turns that into 24.0 × 3600 ÷ 10833.9
                // ≈ 7.98 L/h.
                if (manifoldKpa == null || rpm == null) null
                else manifoldKpa * 1000 * (rpm / 2 / 60 * litres / 1000 * 0.85) / (((params["0F"] ?: 35.0) + 273.15) * 287.05) * 1000
            }
            // Fuel rate: the car's own (5E), else derived from the air flow.
            val fuelLh: Double? = params["5E"] ?: airFlow?.let { it * 3600 / 10833.9 }
            // Instantaneous mileage; null below 2 km/h or when the fuel rate is unknown.
            var instantMileage: Double? = if (speedKmh == null || speedKmh < 2.0 || fuelLh == null) null
                else if (fuelLh <= 0.0) 99.9 else (speedKmh / fuelLh).coerceAtMost(99.9)

            // Trip sums are integrated only across short gaps between rounds.
            val dt = if (prevRoundTime > 0) (roundEnd - prevRoundTime) / 3_600_000.0 else 1.0; if ((speedKmh != null) && (fuelLh != null) && dt < 0.01) {
                // dt is the gap since the previous round, in hours. Only gaps under 0.01 h (36 s)
                // are integrated. For example, rounds 500 ms apart give dt ≈ 1.39e-4 h, adding
                // 0.0083 km at 60 km/h.
                distanceSum += (speedKmh * dt); fuelSum += (fuelLh * dt)
            }
            if (dt < 0.01 && (speedKmh != null) && (fuelLh != null)) {
                samples.addLast(doubleArrayOf(roundEnd.toDouble(), speedKmh * dt, fuelLh * dt))
            } else if (dt >= 0.01) {
                // A gap of 36 s or more empties the window, so the steady average starts again
                // from fresh samples.
                samples.clear() // a gap is not one burst — stop averaging across it
            }

            // Trim the window to 5 s, keeping at least 3 samples.
            while (samples.size > 3 && roundEnd - samples.first()[0] > 5000) samples.removeFirst()

            // Short-window mileage average, recomputed at most once a second.
            if (roundEnd - lastAverageTime >= 1000)
            {
                lastAverageTime = roundEnd
                val distSum = samples.sumOf { it[1] }
                val fSum = samples.sumOf { it[2] }
                // The span runs from the oldest sample to now. The 1e-9 h keeps a zero span from
                // dividing by zero.
                val hours = if (samples.isEmpty()) 0.0 else (roundEnd - samples.first()[0]) / 3_600_000.0 + 1e-9
                // A result needs at least two samples and an average speed of at least 2 km/h. A
                // window with distance but no fuel reports the 99.9 cap.
                averageConsumption = if (samples.size < 2 || distSum / hours < 2.0) null else if (fSum <= 0) 99.9 else (distSum / fSum).coerceAtMost(99.9)
            }

            prevRoundTime = roundEnd
            // Slow parameters: refreshed every 20 s.
            if (roundEnd - lastSlowPollTime>20000L)
            {
                lastSlowPollTime = roundEnd
                for (slowParam in (listOf(ObdParams.fuelLevelParam, ObdParams.coolantParam)))
                {
                    // A slow parameter already polled this round is copied as it is. Otherwise it
                    // costs one extra query, and only if the car may support it.
                    if (params.containsKey(slowParam.id)) {
                        pidValues[slowParam.id] = params.getValue(slowParam.id)
                    } else if (slowParam.pid != null && (link.supportedPids.isEmpty() || link.supportedPids.contains(slowParam.pid)))
                    {
                        val bytes = link.queryPid(slowParam.pid)
                        val value = if (bytes != null) slowParam.decode(bytes) else null; if (value != null) { pidValues[slowParam.id] = value }
                    } else {
                        continue
                    }
                }
                lastSlowWriteTime = roundEnd
            }

            // Service counter: sum the distance from the speed PID, flush once 0.2 km is reached.
            if (speedKmh != null && dt < 0.01) {
                // At 60 km/h with 500 ms rounds, each round adds about 0.0083 km, so a flush
                // happens roughly every 24 rounds (12 s).
                fuelAccumulator += speedKmh * dt; if (fuelAccumulator >= 0.2) { prefs.addServiceKm(service, fuelAccumulator); fuelAccumulator = 0.0 }
            }

            // Raw values plus the derived gauges.
            val gaugeMap = HashMap<String, Double>(params)
            // Mileage is speed ÷ fuel rate, capped at 99.9: 60 km/h at 7.98 L/h gives about 7.52
            // km/L.
            instantMileage?.let { gaugeMap[ObdParams.mileageParam.id] = it }
            averageConsumption?.let { gaugeMap[ObdParams.mileage5sParam.id] = it }
            speedKmh?.let { gaugeMap[ObdParams.speedAnalogParam.id] = it }
            params[ObdParams.rpmParam.id]?.let { gaugeMap[ObdParams.rpmAnalogParam.id] = it }
            // Litres per 100 km, shown only from 2 km/h up. For example, 7.98 L/h at 60 km/h gives
            // 13.3.
            if (speedKmh != null && fuelLh != null && speedKmh >= 2.0) gaugeMap[ObdParams.fuelUseParam.id] = (fuelLh * 100 / speedKmh).coerceAtMost(99.9)
            // The trip average waits for 0.1 km and 0.01 L, so the first few seconds of a trip do
            // not produce wild ratios.
            if (fuelSum >= 0.01 && distanceSum >= 0.1) gaugeMap[ObdParams.avgMileageParam.id] = (distanceSum / fuelSum).coerceAtMost(99.9)
            latestData = gaugeMap
            lastMapTime = roundEnd
            // The first monitored default parameter wins; else the steady average when enabled.
            val monitoredId = activeParams.firstOrNull { it.id in ObdParams.mileageIds }?.id
            // The chosen value may be missing from this round's map, and consumption then becomes
            // null.
            if (monitoredId != null) {
                instantMileage = gaugeMap[monitoredId]
            } else if (ObdPrefs.isSteady(service)) {
                instantMileage = averageConsumption
            }
            consumption = instantMileage
            lastUpdateTime = roundEnd

            lastRoundEnd = roundEnd
        }
    }

    /** Set [stateText], logging the transition. Write through this rather than to the field, so the
     *  log always holds the steps the connection passed through. */
    fun setState(text : String) {
        // A repeated state is not logged again, and an empty text is logged as "off".
        if (stateText != text) {
            log("state: " + text.ifEmpty { "off" })
        }

        stateText = text
    }

    fun start() {
        // Repeated calls while the worker runs do nothing, so no second thread is started.
        if (running) return
        // A recent signal on the link: only remember the request.
        if (hasRecentSignal()) {
            // The request is only recorded as pendingStart, and no thread starts while the link
            // still shows a signal from within the last 5 s.
            pendingStart = true
            return
        }
        val target = ObdPrefs.getTarget(service)
        // With no target configured, the state is shown as off and running stays false.
        if (target.isEmpty()) { setState(""); return }

        running = true
        // running is set before the thread starts, so the loop sees it as true from the start.
        val t = Thread(DeferredAction(this, target, 25), "obd"); t.start(); worker = t
    }

    fun stop() {
        // Also drops a start that was deferred because of a recent signal.
        pendingStart = false
        running = false
        try {
            // Closing the transport makes a read blocked inside it fail, which lets the worker
            // reach the running check and exit.
            connection?.close()
        } catch (e: Exception) {
        }

        // The interrupt cuts short any Thread.sleep the worker is in.
        worker?.interrupt()
        worker = null
        // Clearing these stops other threads from showing the last values after polling has ended.
        consumption = null; latestData = emptyMap(); setState("")
    }

    /**
     * The worker thread's body (DeferredAction 25): opens [target], polls until the link drops,
     * then retries after 2 s, doubling to 30 s (4 s for usb:), until [stop]. A link that opens
     * resets the wait.
     */
    fun connectLoop(target: String) {
        deviceAddress = target
        var backoff = 2000L
        while (running) {
            val t0 = SystemClock.elapsedRealtime()
            try {
                log("connecting to $target (${ObdPrefs.getLabel(service)})")
                setState("connecting…")
                val (input, output) = openTransport(target)
                setState("connected")
                backoff = 2000L
                runPolling(ObdLink(input, output) { log(it as String) })
            } catch (e: InterruptedException) {
                log("stopped"); return
            } catch (e: Exception) {
                log("DROPPED after ${(SystemClock.elapsedRealtime() - t0) / 1000} s: $e")
                if (running) setState("not connected (${e.message ?: e.javaClass.simpleName}), retrying")
            }
            // Whatever ended the link, the last figure is not left on screen while reconnecting.
            consumption = null
            try { connection?.close() } catch (e: Exception) { }
            if (!running) return
            log("trying again in ${backoff / 1000} s")
            try { Thread.sleep(backoff) } catch (e: InterruptedException) { return }
            backoff = (backoff * 2).coerceAtMost(if (target.startsWith("usb:")) 4000L else 30000L)
        }
    }

    companion object {
        /** Debug log sink. */
        @JvmField @Volatile var debugLog : ObdPrefs? = null

        val prefs = ObdPrefs()

        /** The fixed Serial Port Profile service UUID for classic Bluetooth sockets. */
        val sppUuid : UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }

    /** Opens the dongle's transport as streams, and keeps the socket so [stop] can break a read
     *  that is blocked inside it. For BLE the streams come from a [BleConnection]. */
    fun openTransport(target : String) : Pair<InputStream, OutputStream>
    {
        // "sim" is a local simulator, no radio.
        if (target == "sim")
        {
            val p = ObdConnection()
            connection = p
            return Pair(p.adapter, p.poller)
        }

        if (target.startsWith("tcp:"))
        {
            // "tcp:host:1234" splits at the last colon. Without a colon, host is the whole text
            // and the port falls back to 35000.
            val hostport = target.removePrefix("tcp:"); val host = hostport.substringBeforeLast(':', hostport)
            val port = hostport.substringAfterLast(':', hostport).toIntOrNull() ?: 35000
            // Connecting waits at most 5 s. Disabling Nagle sends each short command at once
            // instead of holding it for coalescing.
            val sock = Socket(); sock.connect(InetSocketAddress(host, port), 5000); sock.tcpNoDelay = true
            connection = sock; return Pair(sock.getInputStream(), sock.getOutputStream())        }

        val adapter = BluetoothAdapter.getDefaultAdapter() ?: throw IOException("no Bluetooth on this phone")
        if (!adapter.isEnabled) throw IOException("Bluetooth is off")
        val isBle = target.startsWith("ble:")
        // The device address is everything after the first ':' of the target.
        val device = adapter.getRemoteDevice(target.substringAfter(':', target))
        // An ongoing discovery scan slows Bluetooth connections, so it is cancelled before
        // connecting.
        adapter.cancelDiscovery()
        if (isBle) return openBleConnection(device)

        // Plain SPP socket first; if that fails, RFCOMM channel 1 via reflection.
        var socket: BluetoothSocket
        try {
            socket = connectOrClose(device.createRfcommSocketToServiceRecord(sppUuid))
        } catch (spp: IOException)
        {
            try
            {
                // createRfcommSocket is not public API. It is looked up by reflection and asked
                // for channel 1.
                socket = connectOrClose(device.javaClass.getMethod("createRfcommSocket", Int::class.java).invoke(device, 1) as BluetoothSocket)
            }
            catch (fallback: Exception)
            {
                // Every RFCOMM attempt failed; a dual-mode dongle can still be tried over BLE.
                if (device.type != BluetoothDevice.DEVICE_TYPE_DUAL)
                {
                    // Devices that are not dual-mode have no other route left, so the error names
                    // the device and its likely causes.
                    throw IOException("could not reach ${device.name ?: device.address} (in use by another app, or out of range)")
                }
                return openBleConnection(device)
            }
        }
        connection = socket
        return Pair(socket.getInputStream(), socket.getOutputStream())    }

    /** Connects [s], closing it if the connect fails. */
    private fun connectOrClose(s: BluetoothSocket): BluetoothSocket {
        try {
            s.connect()
        } catch (e: IOException) {
            try { s.close() } catch (c: IOException) { }
            throw e
        }
        return s
    }

    /** Connects to [device] as a Bluetooth LE adapter and returns its serial pipe. Connects with
     *  TRANSPORT_LE directly, so a dual-mode device is reached over BLE. */
    fun openBleConnection(device : BluetoothDevice) : Pair<InputStream, OutputStream>
    {
        val pipe = BleConnection(service, device)
        // The pipe is stored before connectGatt, so stop() can close it during the 15 s wait
        // below.
        connection = pipe
        pipe.gatt = device.connectGatt(service, false, pipe.gattCallback, BluetoothDevice.TRANSPORT_LE)
        // Blocks for up to 15 s until the GATT callback counts the latch down. On timeout the pipe
        // is closed before throwing.
        if (!pipe.servicesLatch.await(15, TimeUnit.SECONDS))
        {
            pipe.close(); throw IOException("Bluetooth LE adapter did not answer")
        }
        // An error the callback recorded also closes the pipe and is raised as an IOException with
        // its text.
        pipe.connectionError?.let { pipe.close(); throw IOException(it) }
        return Pair(pipe.responseBuffer, pipe.outputStream)
    }
}
