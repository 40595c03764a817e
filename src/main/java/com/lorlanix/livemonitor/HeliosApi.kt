/*
 * Turns a JSON status document into a ProcessorSnapshot by reading `dev.display`, `dev.ingest`,
 * `dev.receivers` and `sys` through the private dig-based helpers. Each helper returns null when a
 * step on its path is missing or has the wrong type. The alert map becomes leveled alarms. The
 * Path lists name the same display and ingest keys that parse reads, and are meant for
 * buildPatchBody. The only shared state is the configured Json instance.
 */
package com.lorlanix.livemonitor

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * Parses a `{"dev":{...},"sys":{...}}` document into a [ProcessorSnapshot] and
 * builds PATCH bodies of the same shape. Alerts live in `sys.alerts`.
 * Parse is defensive: absent fields stay `null`.
 */
object HeliosApi {

    /** Paths used in PATCH bodies. */
    object Path {
        val brightness = listOf("dev", "display", "brightness")
        val blackout = listOf("dev", "display", "blackout")
        val freeze = listOf("dev", "display", "freeze")
        val gamma = listOf("dev", "display", "gamma")
        val cct = listOf("dev", "display", "cct")
        val testPattern = listOf("dev", "ingest", "testPattern", "enabled")
        val testPatternType = listOf("dev", "ingest", "testPattern", "type")
        val input = listOf("dev", "ingest", "input")
    }

    /**
     * isLenient lets the parser accept relaxed syntax, such as unquoted keys and string values.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    fun parse(body: String): ProcessorSnapshot? {
        // A syntax error or a non-object root returns null instead of throwing.
        val root = runCatching { json.parseToJsonElement(body) as? JsonObject }.getOrNull() ?: return null
        val dev = root["dev"] as? JsonObject
        val sys = root["sys"] as? JsonObject
        // A document with only one of `dev` or `sys` still yields a snapshot, with the other
        // side's fields left null.
        if (dev == null && sys == null) return null

        val display = dev?.get("display") as? JsonObject
        val ingest = dev?.get("ingest") as? JsonObject
        val receivers = dev?.get("receivers") as? JsonObject
        // A mode of "none" makes redundancyEnabled false and any other string true. Only the state
        // "active" makes redundancyActive true. A missing value stays null.
        val rMode = parseStr(display, "redundancy", "mode")
        val rState = parseStr(display, "redundancy", "state")
        // Serial and software fall back from `sys.info` to `ingest.info`. inputCount counts
        // receivers whose `info.connected` reads as true; it is null when `receivers` is absent
        // and 0 when it is an empty object.
        return ProcessorSnapshot(
            brand = ProcessorBrand.HELIOS, brightnessUnit = "%",
            nativeAlarms = nativeAlarms(sys),
            name = parseStr(sys, "description"),
            type = "Helios",
            serial = parseStr(sys, "info", "serial") ?: parseStr(ingest, "info", "serial"),
            software = parseStr(sys, "info", "version", "app")
                ?: parseStr(sys, "info", "version")
                ?: parseStr(ingest, "info", "version", "firmware"),
            outputCount = parseNum(display, "tilesCount")?.toInt(),
            inputCount = receivers?.entries?.count {
                (((it.value as? JsonObject)?.get("info") as? JsonObject)?.get("connected") as? JsonPrimitive)
                    ?.booleanOrNull == true
            },
            brightnessNits = parseNum(display, "brightness"),
            colorTemperatureK = parseNum(display, "cct"),
            blackout = parseBool(display, "blackout"),
            freeze = parseBool(display, "freeze"),
            testPattern = parseBool(ingest, "testPattern", "enabled"),
            testPatternType = parseStr(ingest, "testPattern", "type"),
            selectedInputName = parseStr(ingest, "input"),
            gamma = parseNum(display, "gamma"),
            redundancyEnabled = rMode?.let { it != "none" },
            redundancyActive = rState?.let { it == "active" },
            heliosRaw = root,
        )
    }

    /** `sys.alerts` is a map keyed by code → object with `severity` number + `brief`. */
    private fun nativeAlarms(sys: JsonObject?): List<ProcessorAlarm> {
        val alerts = sys?.get("alerts") as? JsonObject ?: return emptyList()
        return alerts.entries.mapNotNull { (code, v) ->
            val o = v as? JsonObject ?: return@mapNotNull null
            // A missing or blank brief falls back to the alert's map key.
            val brief = (o["brief"] as? JsonPrimitive)?.content?.takeIf { it.isNotBlank() } ?: code
            // Fractional severities truncate, so 3.9 becomes 3 and is CRITICAL. A missing or
            // non-numeric severity defaults to 5, which is INFO.
            val severity = (o["severity"] as? JsonPrimitive)?.doubleOrNull?.toInt() ?: 5
            val level = when { severity <= 3 -> AlarmLevel.CRITICAL; severity == 4 -> AlarmLevel.WARNING; else -> AlarmLevel.INFO }
            ProcessorAlarm(level, brief)
        }
    }

    /** Build a minimal PATCH body that sets [value] at [path], e.g.
     *  `["dev","display","brightness"]` → `{"dev":{"display":{"brightness":72}}}`. */
    fun buildPatchBody(path: List<String>, value: JsonElement): String {
        // Wraps from the innermost key outward. Path ["a","b"] with value 1 gives {"b":1} and then
        // {"a":{"b":1}}. An empty path returns the value's own JSON.
        var node: JsonElement = value
        for (key in path.asReversed()) node = buildJsonObject { put(key, node) }
        return node.toString()
    }

    private fun dig(obj: JsonObject?, path: List<String>): JsonElement? {
        var cur: JsonElement? = obj
        // Stops at the first key that is absent, or where the current node is not an object.
        for (key in path) cur = (cur as? JsonObject)?.get(key) ?: return null
        return cur
    }

    private fun parseNum(obj: JsonObject?, vararg path: String): Double? =
        (dig(obj, path.toList()) as? JsonPrimitive)?.doubleOrNull
    /**
     * A JSON null gives null, and a blank string is treated as absent.
     */
    private fun parseStr(obj: JsonObject?, vararg path: String): String? =
        (dig(obj, path.toList()) as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
    private fun parseBool(obj: JsonObject?, vararg path: String): Boolean? =
        (dig(obj, path.toList()) as? JsonPrimitive)?.booleanOrNull
}
