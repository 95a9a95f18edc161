package com.obtevan.myandroidauto.nav

import kotlin.math.min
import kotlin.math.pow

/**
 * Minimal Open Location Code (Plus Code) handling: find a code in a text and decode it (or recover a short
 * code against a reference point).
 */
object PlusCode {

    private const val ALPHABET = "23456789CFGHJMPQRVWX"

    /**
     * Up to 8 digits, '+', up to 7 more, not touching other letters or digits; lowercase matches
     * and is upper-cased below.
     */
    private val pattern = Regex(
        "(?<![0-9A-Za-z])([23456789CFGHJMPQRVWXcfghjmpqrvwx]{2,8}\\+[23456789CFGHJMPQRVWXcfghjmpqrvwx]{0,7})" +
                "(?![0-9A-Za-z])",
    )

    /** Plus code found in [text], plus the trailing locality hint, or null. */
    fun find(text: String): Pair<String, String>? {
        val match = pattern.find(text) ?: return null
        val code = match.groupValues[1].uppercase()
        // The regex also admits odd counts before '+', such as 3 or 5, which are rejected here.
        if (code.indexOf('+') !in listOf(2, 4, 6, 8)) return null
        val tail = text.substring(match.range.last + 1).trim(' ', ',', '/')
        return code to tail
    }

    fun isFull(code: String): Boolean = code.indexOf('+') == 8

    /** Center of the cell of a full code (pair digits, then grid digits). */
    fun decode(code: String): LatLng {
        val raw = code.replace("+", "").replace("0", "").uppercase()
        var lat = -90.0
        var lng = -180.0
        var res = 20.0
        // Resolution of the last pair digit read.
        var lastRes = 20.0
        var i = 0
        // At most five pairs, each 20 times finer: 20°, 1°, 0.05°, 0.0025°, 0.000125°.
        while (i + 1 < min(raw.length, 10)) {
            lat += ALPHABET.indexOf(raw[i]) * res
            lng += ALPHABET.indexOf(raw[i + 1]) * res
            lastRes = res
            res /= 20.0
            i += 2
        }
        var rowRes = lastRes
        var colRes = lastRes
        // Each grid digit splits the cell into 5 rows and 4 columns: digit 13 is row 3, column 1.
        while (i < raw.length) {
            val d = ALPHABET.indexOf(raw[i])
            rowRes /= 5.0
            colRes /= 4.0
            lat += (d / 4) * rowRes
            lng += (d % 4) * colRes
            i++
        }
        // Half a cell moves to the center; with 10 digits and no grid digit that is 0.0000625°
        // each way.
        return LatLng(lat + rowRes / 2.0, lng + colRes / 2.0)
    }

    /** Expand a short code against [reference] (nearest matching cell of the reference). */
    fun recover(short: String, reference: LatLng): LatLng {
        // '+' at 4 gives padding 4 and a 1° cell; '+' at 6 gives padding 2 and a 20° cell.
        val padding = 8 - short.indexOf('+')
        val cell = 20.0.pow(2 - padding / 2)
        val prefix = encodePrefix(reference, padding)
        var pt = decode(prefix + short.uppercase())
        var lat = pt.lat
        var lng = pt.lon
        val half = cell / 2.0
        // Over half a cell from the reference, move one cell toward it; latitude stays within ±90.
        if (reference.lat + half < lat && lat - cell >= -90.0) lat -= cell
        else if (reference.lat - half > lat && lat + cell <= 90.0) lat += cell
        if (reference.lon + half < lng) lng -= cell
        else if (reference.lon - half > lng) lng += cell
        pt = LatLng(lat, lng)
        return pt
    }

    private fun encodePrefix(p: LatLng, length: Int): String {
        var lat = p.lat + 90.0
        var lng = p.lon + 180.0
        val sb = StringBuilder()
        var res = 20.0
        while (sb.length < length) {
            // Clamped so lat 90 or lon 180 maps to the last digit.
            val latDigit = (lat / res).toInt().coerceIn(0, 19)
            val lngDigit = (lng / res).toInt().coerceIn(0, 19)
            sb.append(ALPHABET[latDigit]).append(ALPHABET[lngDigit])
            lat -= latDigit * res
            lng -= lngDigit * res
            res /= 20.0
        }
        return sb.toString().take(length)
    }
}
