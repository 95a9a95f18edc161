package com.obtevan.myandroidauto.obd

/**
 * OBD-II Mode 01 PIDs with their decoders, plus the readings derived from them.
 */
object ObdParams {

    /**
     * These match the Green and Red entries in PALETTE.
     */
    const val GREEN = 0xFF00E5A0.toInt()
    const val RED = 0xFFFF5252.toInt()

    /**
     * The id is parsed as hex into the PID, so it must be valid hex. Params like ATRV are
     * therefore built directly instead.
     */
    private fun p(
        hex: String,
        name: String,
        unit: String,
        decimals: Int = 0,
        decode: (List<Int>) -> Double?,
    ) = ObdParam(
        id = hex,
        name = name,
        unit = unit,
        decimals = decimals,
        pid = hex.toInt(16),
        decode = decode,
    )

    /**
     * Reads two bytes big-endian as A × 256 + B. For example, 0x1A 0xF8 gives 6904, which RPM
     * divides by 4 to get 1726 rpm. It yields null when fewer than two bytes arrive.
     */
    private fun word(d: List<Int>): Double? =
        if (d.size >= 2) (d[0] * 256 + d[1]).toDouble() else null

    // --- Engine & speed ---
    val RPM = p("0C", "RPM", "rpm") { d -> word(d)?.let { it / 4 } }
    val SPEED = p("0D", "Speed", "km/h") { d -> d.getOrNull(0)?.toDouble() }
    /**
     * The byte carries a +40 offset, so a raw 0 reads −40 °C.
     */
    val COOLANT = p("05", "Coolant", "°C") { d -> d.getOrNull(0)?.let { it - 40.0 } }
    val THROTTLE = p("11", "Throttle", "%") { d -> d.getOrNull(0)?.let { it * 100.0 / 255 } }
    val LOAD = p("04", "Engine load", "%") { d -> d.getOrNull(0)?.let { it * 100.0 / 255 } }

    // --- Air / fuel ---
    val INTAKE_TEMP = p("0F", "Intake air", "°C") { d -> d.getOrNull(0)?.let { it - 40.0 } }
    val MAP = p("0B", "Intake pressure", "kPa") { d -> d.getOrNull(0)?.toDouble() }
    val MAF = p("10", "Air flow", "g/s", 1) { d -> word(d)?.let { it / 100.0 } }
    /**
     * A raw 128 means 0°, and each step is half a degree.
     */
    val TIMING = p("0E", "Timing advance", "°", 1) { d -> d.getOrNull(0)?.let { it / 2.0 - 64.0 } }
    /**
     * A raw 128 means 0 % trim, 0 gives −100 % and 255 gives about +99.2 %.
     */
    val STFT = p("06", "Short fuel trim", "%", 1) { d -> d.getOrNull(0)?.let { (it - 128) * 100.0 / 128 } }
    val LTFT = p("07", "Long fuel trim", "%", 1) { d -> d.getOrNull(0)?.let { (it - 128) * 100.0 / 128 } }

    // --- Misc ---
    val RUN_TIME = p("1F", "Run time", "s") { d -> word(d) }
    val DIST_MIL = p("21", "Distance with warning light", "km") { d -> word(d) }
    val FUEL_LEVEL = p("2F", "Fuel level", "%") { d -> d.getOrNull(0)?.let { it * 100.0 / 255 } }
    val DIST_RESET = p("31", "Distance since reset", "km") { d -> word(d) }
    val BARO = p("33", "Barometer", "kPa") { d -> d.getOrNull(0)?.toDouble() }
    val ECU_VOLTAGE = p("42", "ECU voltage", "V", 1) { d -> word(d)?.let { it / 1000.0 } }
    val AMBIENT = p("46", "Ambient air", "°C") { d -> d.getOrNull(0)?.let { it - 40.0 } }
    val OIL_TEMP = p("5C", "Oil temp", "°C") { d -> d.getOrNull(0)?.let { it - 40.0 } }

    // Fuel rate (PID 5E) gives litres/hour directly; [fuelLitresPerHour] estimates
    // it from other PIDs when it's missing.
    val FUEL_RATE = p("5E", "Fuel rate", "L/h", 1) { d -> word(d)?.let { it / 20.0 } }
    /**
     * The first byte is widened to Long because shifting a byte of 128 or more left by 24 would
     * overflow Int. For example, bytes 00 01 86 A0 give 100000 / 10 = 10000 km.
     */
    val ODOMETER = p("A6", "Odometer", "km", 0) { d -> if (d.size >= 4) ((d[0].toLong() shl 24) + (d[1] shl 16) + (d[2] shl 8) + d[3]) / 10.0 else null }

    /** Battery/supply voltage — read via ELM327's ATRV command, not an OBD PID (no 01xx code). */
    val BATTERY = ObdParam(id = "ATRV", name = "Battery", unit = "V", decimals = 1)

    /** PIDs the derived economy readings are computed from. */
    private val ECONOMY_NEEDS = listOf("0D", "5E", "10", "0B", "0C", "0F")

    /** Derived momentary mileage (km/L). */
    val MILEAGE = ObdParam(
        id = "KMPL",
        name = "Mileage",
        unit = "km/L",
        decimals = 0,
        needs = ECONOMY_NEEDS,
    )

    /** Mileage (km/L) averaged over [WINDOW_SECONDS]. */
    val SMOOTH_MILEAGE = ObdParam(
        id = "KMPL5",
        name = "Mileage (5 s)",
        unit = "km/L",
        decimals = 0,
        needs = ECONOMY_NEEDS,
    )

    /** Derived fuel consumption in L/100 km. Lower is better. */
    val FUEL_PER_100 = ObdParam(
        id = "L100",
        name = "Fuel use",
        unit = "L/100km",
        decimals = 1,
        needs = ECONOMY_NEEDS,
    )

    /** Trip-average mileage (km/L). */
    val AVG_MILEAGE = ObdParam(
        id = "AVGKMPL",
        name = "Avg mileage",
        unit = "km/L",
        decimals = 0,
        needs = ECONOMY_NEEDS,
    )

    // --- Analog speedometer dial ---
    val SPEED_DIAL = ObdParam(
        id = "SPDA", name = "Speed Analog", unit = "km/h", decimals = 0,
        needs = listOf("0D"),
    )

    // --- Analog RPM tachometer dial ---
    val RPM_DIAL = ObdParam(
        id = "RPMA", name = "RPM Analog", unit = "rpm", decimals = 0,
        needs = listOf("0C"),
    )

    val ALL: List<ObdParam> = listOf(
        RPM, RPM_DIAL, SPEED, SPEED_DIAL, COOLANT, BATTERY, MILEAGE,
        SMOOTH_MILEAGE, FUEL_PER_100, AVG_MILEAGE, THROTTLE, LOAD,
        INTAKE_TEMP, OIL_TEMP, MAP, MAF, FUEL_LEVEL, FUEL_RATE, ODOMETER,
        DIST_RESET, DIST_MIL, ECU_VOLTAGE, TIMING, STFT, LTFT, AMBIENT, BARO, RUN_TIME,
    )

    /** Params monitored until the user picks their own. */
    val DEFAULT_MONITOR: List<String> = listOf(
        SPEED.id, RPM.id, COOLANT.id, MILEAGE.id, LOAD.id, BATTERY.id,
    )

    /** Largest number of params that can be monitored at once. */
    const val MAX_MONITOR = 8

    /** Seconds of readings averaged into [SMOOTH_MILEAGE]. */
    const val WINDOW_SECONDS = 5

    /** All mileage-style params. */
    val MILEAGE_IDS = setOf(MILEAGE.id, SMOOTH_MILEAGE.id, AVG_MILEAGE.id)

    /** Named colours a user can pick from, stored as ARGB ints. */
    val PALETTE: List<Pair<String, Int>> = listOf(
        "Green" to 0xFF00E5A0.toInt(),
        "Red" to 0xFFFF5252.toInt(),
        "White" to 0xFFFFFFFF.toInt(),
        "Yellow" to 0xFFFFEB3B.toInt(),
        "Orange" to 0xFFFF9800.toInt(),
        "Cyan" to 0xFF00E5FF.toInt(),
        "Blue" to 0xFF448AFF.toInt(),
        "Pink" to 0xFFFF4081.toInt(),
    )

    /**
     * Only entries in ALL are found, and any other id returns null.
     */
    fun byId(id: String): ObdParam? = ALL.find { it.id == id }

    /**
     * Fuel consumption in litres/hour. Uses the fuel-rate PID (5E) when reported,
     * else the mass-air-flow PID (10), else a speed-density estimate from MAP, RPM
     * and intake air temperature (35 °C if missing) for an engine of [litres]
     * displacement at 0.85 volumetric efficiency. Null if no source is usable.
     */
    fun fuelLitresPerHour(v: Map<String, Double>, litres: Double): Double? {
        // The reported fuel rate wins even when MAF or MAP data is also present.
        v["5E"]?.let { return it }
        // Air mass flow in g/s: measured by the MAF PID when the car reports it.
        val airGps = v["10"] ?: run {
            // Speed-density estimate: air mass = pressure × volume / (R × T).
            val map = v["0B"] ?: return null // kPa intake manifold pressure
            val rpm = v["0C"] ?: return null
            // The gas law needs an absolute temperature, so Celsius is shifted to Kelvin.
            val iatK = (v["0F"] ?: 35.0) + 273.15
            val R = 287.05
            val ve = 0.85
            // A four-stroke engine fills its displacement once every two revolutions. For example,
            // 2000 rpm on 1.5 L gives 2000 / 2 / 60 × 0.0015 × 0.85 ≈ 0.02125 m³/s.
            val intakeVolumePerSec = rpm / 2.0 / 60.0 * litres / 1000.0 * ve // m^3/s
            // kPa is scaled to Pa so the gas law yields kg/s, then to g/s. For example, 100 kPa at
            // 35 °C with the flow above gives about 24.0 g/s, which is about 7.98 L/h.
            1000.0 * (map * 1000.0 * intakeVolumePerSec / (iatK * R)) // g/s
        }
        // Air g/s → fuel L/h at 14.7 AFR and 737 g/L petrol (14.7 × 737 = 10833.9).
        return airGps * 3600.0 / 10833.9
    }
}
