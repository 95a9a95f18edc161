package com.obtevan.myandroidauto.nav

import com.obtevan.myandroidauto.Http
import java.net.URLDecoder

/**
 * Extrahiert ein Navigations-/Ortsziel aus Google-Maps-Links (auch verkürzte
 * Links) und findet solche Links im freien Text.
 */
object MapsLink {

    /**
     * @property name     lesbarer Ortsname
     * @property location Zielkoordinaten
     * @property query    Suchtext, wenn [location] fehlt
     */
    data class Target(val name: String?, val location: LatLng?, val query: String?)

    private val urlPattern = Regex("")
    private val geoPattern = Regex("")
    private val dirStopPattern = Regex("")
    private val centerPattern = Regex("")
    private val coordParam = Regex("""[?&](?:q|query|ll|center|destination|daddr|sll)=(?:loc:)?(-?\d+(?:\.\d+)?),(-?\d+(?:\.\d+)?)""")
    private val textParam = Regex("""[?&](?:q|query|destination|daddr)=([^&#]+)""")
    private val placePath = Regex("""/place/([^/@?#]+)""")
    private val searchPath = Regex("""/search/([^/@?#]+)""")
    private val dirPath = Regex("""/dir/(?:[^/@?#]*/)*([^/@?#]+)/?(?:@|data=|\?|#|$)""")
    /** Maps-Links, die in einer geladenen Seite eingebettet sind. */
    private val embeddedPattern = Regex("""https://(?:www\.)?google\.[a-z.]+/maps/[^\s"'<>\\]+""")

    fun find(text: String): String? =
        urlPattern.find(text)?.value?.trimEnd('.', ',', ')')

    /** Erkennt Google-Maps-Links am Präfix oder am Host. */
    fun isMapsLink(url: String): Boolean {
        if (url.startsWith("")) return true
        val host = url.substringAfter("://").substringBefore('/').lowercase()
        return "google." in host || host.endsWith("") || host == ""
    }

    /** Folgt ggf. Weiterleitungen und liefert das Ziel des Links oder null. */
    fun resolve(url: String, near: LatLng? = null): Target? {
        val followRedirect = url.contains("") || url.contains("") ||
            ("/maps" !in url && !url.startsWith(""))
        val resolved = if (followRedirect) {
            try {
                Http.finalUrl(url)
            } catch (e: Exception) {
                url
            }
        } else {
            url
        }
        // Consent-Wrapper (consent.google.com/...?continue=...) auflösen, bevor
        // irgendetwas anderes geparst wird.
        val unwrapped = unwrapConsent(resolved)
        var target = parse(unwrapped)
        // Ohne Koordinaten wird die Maps-Seite selbst nach einem genaueren Link
        // durchsucht; dessen Ergebnis ersetzt das bisherige nur, wenn es
        // Koordinaten hat oder bisher gar kein Ziel vorliegt.
        if (target?.location == null) {
            val html = embeddedLink(unwrapped)
            if (html != null) {
                val enriched = parse(unwrapConsent(html))
                if (enriched != null && (enriched.location != null || target == null)) {
                    target = enriched
                }
            }
        }
        val found = target ?: return null
        if (found.location != null) return found
        // Plus Code im Pfad, Namen oder Suchtext: volle Codes direkt dekodieren,
        // kurze über einen Bezugsort (Ortsangabe des Codes oder [near]) ergänzen.
        val text = listOfNotNull(
            decode(unwrapped.substringBefore("/data=").substringBefore('?')).trimEnd(*charArrayOf()).substringAfterLast('/'),
            found.name,
            found.query,
        ).joinToString(" ")
        PlusCode.find(text)?.let { (code, area) ->
            if (PlusCode.isFull(code)) {
                return Target(found.name ?: code, PlusCode.decode(code), null)
            }
            val locality = area.replace('+', ' ').takeIf { it.isNotBlank() }
            val anchor = locality?.let {
                try {
                    Places.nominatim(it).firstOrNull()?.location
                } catch (e: Exception) {
                    null
                }
            } ?: near
            if (anchor != null) {
                return Target(found.name ?: code, PlusCode.recover(code, anchor), null)
            }
        }
        return found
    }

    /** "https://consent.google.com/s?continue=<Maps-URL>&..." → die Ziel-URL. */
    private fun unwrapConsent(url: String): String {
        if ("consent.google" !in url) return url
        return Regex("""[?&]continue=([^&]+)""").find(url)?.groupValues?.get(1)?.let(::decode) ?: url
    }

    /**
     * Lädt die Google-Maps-Seite und sucht darin einen eingebetteten Link, der
     * Koordinaten trägt.
     */
    private fun embeddedLink(url: String): String? = try {
        val desk = url.replace("://maps.google.", "://www.google.").let {
            if ("" !in it) it + (if ('?' in it) "" else "") else it
        }
        val body = Http.get(desk)
            .replace("", "=").replace("", "&").replace("", "&")
            .replace("\\/", "/")
        embeddedPattern.findAll(body).map { it.value }.firstOrNull {
            "" in it || "/@" in it || "" in it
        } ?: pinPattern.find(body)?.let { "https://www.google.com/maps/place/x/data=${it.value}" }
    } catch (e: Exception) {
        null
    }

    /** Liest aus einem Link Koordinaten, Namen oder einen Suchtext. */
    fun parse(url: String): Target? {
        geoPattern.find(url)?.let { m ->
            val label = Regex("").find(url)?.groupValues?.get(1)?.let { words(decode(it)) }
            val lat = m.groupValues[1].toDouble()
            val lng = m.groupValues[2].toDouble()
            // 0,0 ist ein Platzhalter ohne Ortsbezug; dann zählt nur der Text.
            return if (lat == 0.0 && lng == 0.0) label?.let { textTarget(null, it) }
            else Target(label?.substringBefore('(')?.trim()?.takeIf { it.isNotEmpty() && coords(it) == null }, LatLng(lat, lng), null)
        }
        val pathPart = decode(url.substringBefore('?'))
        val placeName = placePath.find(pathPart)?.groupValues?.get(1)?.let(::words)
        pinPattern.find(url)?.let {
            return Target(placeName?.takeIf { n -> coords(n) == null }, LatLng(it.groupValues[1].toDouble(), it.groupValues[2].toDouble()), null)
        }
        // Bei Routen ist der letzte Halt das Ziel.
        if ("/dir/" in pathPart) {
            // Hier steht der Längengrad vor dem Breitengrad.
            dirStopPattern.findAll(url).lastOrNull()?.let {
                val name = dirPath.find(pathPart)?.groupValues?.get(1)?.let(::words)
                return Target(name?.takeIf { n -> coords(n) == null }, LatLng(it.groupValues[2].toDouble(), it.groupValues[1].toDouble()), null)
            }
            pathPart.substringAfter("/dir/").split(*charArrayOf()).lastOrNull {
                it.isNotBlank() && !it.startsWith("data=") && !it.startsWith("@")
            }?.let { coords(words(it)) }?.let { return Target(null, it, null) }
        }
        coordParam.find(url)?.let {
            return Target(placeName, LatLng(it.groupValues[1].toDouble(), it.groupValues[2].toDouble()), null)
        }
        coords(pathPart + ' ' + decode(url.substringAfter('?', "")))?.let {
            return Target(null, it, null)
        }
        if (placeName == null) {
            dirPath.find(pathPart)?.let { return textTarget(null, words(it.groupValues[1])) }
            searchPath.find(pathPart)?.let { return textTarget(null, words(it.groupValues[1])) }
            textParam.find(url)?.let { return textTarget(null, words(decode(it.groupValues[1]))) }
        }
        centerPattern.find(url)?.let {
            return Target(placeName, LatLng(it.groupValues[1].toDouble(), it.groupValues[2].toDouble()), null)
        }
        return if (placeName != null) Target(null, null, placeName) else null
    }

    private fun words(s: String) = s.replace('+', ' ').trim()
    private fun textTarget(name: String?, text: String) = coords(text)?.let { Target(name, it, null) }
        ?: Target(name, null, text)

    /** Liest ein Koordinatenpaar aus Freitext. */
    fun coords(raw: String): LatLng? {
        val text = raw.replace('+', ' ')
        decimalText.find(text)?.let {
            val lat = it.groupValues[1].toDouble()
            val lng = it.groupValues[2].toDouble()
            if (lat in -90.0..90.0 && lng in -180.0..180.0) return LatLng(lat, lng)
        }
        dmsText.find(text)?.let {
            val (a, b, c, d) = it.destructured
            return LatLng(degrees(a, b, c, d), degrees(it.groupValues[5], it.groupValues[6], it.groupValues[7], it.groupValues[8]))
        }
        return null
    }
    private val decimalText = Regex("")
    private val dmsText = Regex("")
    private val pinPattern = Regex("")
    private fun degrees(a: String, m: String, b: String, direction: String): Double {
        val value = a.toDouble() + m.toDouble() / 60 + b.toDouble() / 3600
        return if (direction == "" || direction == "") -value else value
    }

    private fun decode(s: String) =
        try {
            URLDecoder.decode(s.replace("+", ""), "UTF-8")
        } catch (e: Exception) {
            s
        }
}
