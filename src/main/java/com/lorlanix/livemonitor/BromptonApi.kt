/*
 * Turns a JSON status body from a Brompton processor into a ProcessorSnapshot and holds the key
 * paths and option lists that describe its settings. parse unwraps an optional "api" wrapper
 * object and checks that the body looks like processor data. It then reads each field through dig,
 * which walks a key path, and through the typed readers built on it. A missing or wrongly typed
 * value becomes null instead of failing the whole parse. A few values are derived rather than
 * copied: the hottest sensor, the fan fault messages and the cable-redundancy flag.
 */
package com.lorlanix.livemonitor

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull

object BromptonApi {

    /**
     * Each list starts with "api", while parse digs below the "api" object, so the matching paths
     * in parse leave that first segment out.
     */
    object Path {
        val brightness: List<String> = listOf("api", "output", "global-colour", "brightness")
        val colorTemperature: List<String> = listOf(
            "api",
            "output",
            "global-colour",
            "colour-temperature",
        )
        val blackout: List<String> = listOf("api", "override", "blackout", "enabled")
        val freeze: List<String> = listOf("api", "override", "freeze", "enabled")
        val testPattern: List<String> = listOf("api", "override", "test-pattern", "enabled")
        val testPatternType: List<String> = listOf("api", "override", "test-pattern", "type")
        val gamma: List<String> = listOf("api", "output", "global-colour", "gamma")
        val gainIntensity: List<String> = listOf("api", "output", "global-colour", "gains", "intensity")
        val gainRed: List<String> = listOf("api", "output", "global-colour", "gains", "red")
        val gainGreen: List<String> = listOf("api", "output", "global-colour", "gains", "green")
        val gainBlue: List<String> = listOf("api", "output", "global-colour", "gains", "blue")
        val activePreset: List<String> = listOf("api", "presets", "active", "number")
        val networkBitDepth: List<String> = listOf("api", "output", "network", "bit-depth")

        /**
         * The group index becomes a key segment, so group 3 gives api/groups/items/3/brightness.
         */
        fun groupBrightness(group: Int): List<String> =
            listOf("api", "groups", "items", group.toString(), "brightness")
    }

    /**
     * The first value of each pair is the raw test-pattern type, as read into testPatternType, and
     * the second is its display label, so "grid-45" is shown as "45° Grid".
     */
    val testPatternTypes: List<Pair<String, String>> =
        listOf(
            "brompton" to "Brompton",
            "white" to "White",
            "red" to "Red",
            "green" to "Green",
            "blue" to "Blue",
            "cyan" to "Cyan",
            "magenta" to "Magenta",
            "yellow" to "Yellow",
            "black" to "Black",
            "grid" to "Grid",
            "grid-45" to "45° Grid",
            "checkerboard" to "Checkerboard",
            "gradient" to "Gradient",
            "colour-bars" to "Color Bars",
            "strobe" to "Strobe",
            "smpte-bars" to "SMPTE Bars",
            "custom-colour" to "Custom Color",
            "custom-gradient" to "Custom Gradient",
        )

    /**
     * Gives the JSON literal text for a boolean.
     */
    fun boolValue(on: Boolean): String = if (on) "true" else "false"

    /**
     * Returns null only when the body is not a JSON object or lacks both "system" and "output".
     * Otherwise each field is filled from its own path, and a field is null when its value is
     * absent or of the wrong type.
     */
    fun parse(body: String): ProcessorSnapshot? {
        // Any parse failure is swallowed. Valid JSON that is an array or a primitive also gives
        // null through the safe cast.
        val root = try {
            json.parseToJsonElement(body) as? JsonObject
        } catch (_: Throwable) {
            null
        } ?: return null

        // Accepts both {"api":{...}} and the bare object. If "api" exists but is not an object,
        // the root is used.
        val api = root["api"] as? JsonObject ?: root
        // Keeps unrelated JSON objects from producing an all-null snapshot.
        if (api["system"] == null && api["output"] == null) return null

        val tempKeys = listOf("ambient", "cpu", "dsp", "fpga", "gpu", "main", "psu", "front", "rear")
        // Sensors that are absent or not numeric are skipped. For example, cpu 61.5 and psu 48
        // give 61.5. If no sensor is numeric, the result is null.
        val maxTemp = tempKeys.mapNotNull { key ->
            parseNum(api, "system", "temperature", key)
        }.maxOrNull()

        val fanLabels = listOf(
            "Case fan 1" to parseFanStatus(api, "system", "fan", "case", "one", "status"),
            "Case fan 2" to parseFanStatus(api, "system", "fan", "case", "two", "status"),
            "FPGA fan" to parseFanStatus(api, "system", "fan", "fpga", "status"),
        )
        // A fan is listed only when it has a status and that status matches a fault word. For
        // example, case fan two with status "Stopped" gives "Case fan 2: Stopped".
        val fanFaults = fanLabels.mapNotNull { (label, status) ->
            if (status != null && looksLikeFault(status)) "$label: $status" else null
        }

        val loop1 = parseStr(api, "output", "network", "cable-redundancy", "loops", "1", "state")
        val loop2 = parseStr(api, "output", "network", "cable-redundancy", "loops", "2", "state")
        // Either loop being broken marks redundancy broken. A missing loop state counts as not
        // broken.
        val networkRedundancyBroken =
            parseLoopBroken(loop1) ||
                parseLoopBroken(loop2)

        // The port type is read once because it becomes a key segment under input/ports. The
        // resolution and refresh rate are read from that port's "0" entry.
        val activePortType = parseStr(api, "input", "active", "source", "port-type")

        return ProcessorSnapshot(
            name = parseStr(api, "system", "processor-name"),
            type = parseStr(api, "system", "processor-type"),
            serial = parseStr(api, "system", "serial-number"),
            software = parseStr(api, "system", "software-version"),
            projectName = parseStr(api, "project", "name"),
            uptimeSeconds = parseNum(api, "system", "uptime"),
            onlinePanels = parseNum(api, "devices", "statistics", "online-count")?.toInt(),
            associatedPanels = parseNum(api, "devices", "statistics", "associated-count")?.toInt(),
            errorPanels = parseNum(api, "devices", "statistics", "error-count")?.toInt(),
            brightnessNits = parseNum(api, "output", "global-colour", "brightness"),
            colorTemperatureK = parseNum(api, "output", "global-colour", "colour-temperature"),
            blackout = parseBool(api, "override", "blackout", "enabled"),
            freeze = parseBool(api, "override", "freeze", "enabled"),
            testPattern = parseBool(api, "override", "test-pattern", "enabled"),
            testPatternType = parseStr(api, "override", "test-pattern", "type"),
            frameStores = testPatternFrameStores(api),
            inputPort = parseStr(api, "input", "active", "source", "port-number"),
            inputType = activePortType,
            inputWidth = if (activePortType != null)
                parseNum(api, "input", "ports", activePortType, "0", "meta-data", "resolution", "width")?.toInt()
            else null,
            inputHeight = if (activePortType != null)
                parseNum(api, "input", "ports", activePortType, "0", "meta-data", "resolution", "height")?.toInt()
            else null,
            inputRefreshHz = if (activePortType != null)
                parseNum(api, "input", "ports", activePortType, "0", "meta-data", "refresh-rate")
            else null,
            presetNumber = parseNum(api, "presets", "active", "number")?.toInt(),
            presetName = parseStr(api, "presets", "active", "name"),
            gamma = parseNum(api, "output", "global-colour", "gamma"),
            gainIntensity = parseNum(api, "output", "global-colour", "gains", "intensity"),
            gainRed = parseNum(api, "output", "global-colour", "gains", "red"),
            gainGreen = parseNum(api, "output", "global-colour", "gains", "green"),
            gainBlue = parseNum(api, "output", "global-colour", "gains", "blue"),
            darkMagic = parseBool(api, "output", "global-colour", "dark-magic", "enabled"),
            pureTone = parseBool(api, "output", "global-colour", "puretone", "enabled"),
            extendedBitDepth = parseBool(api, "output", "global-colour", "extended-bit-depth", "enabled"),
            networkBitDepth = parseNum(api, "output", "network", "bit-depth")?.toInt(),
            genlockSource = parseStr(api, "output", "network", "genlock", "source"),
            loop1State = loop1,
            loop2State = loop2,
            maxTemperatureC = maxTemp,
            fanFaults = fanFaults,
            failoverActive = parseBool(api, "output", "network", "failover", "state", "is-active"),
            failoverPartnerPresent = parseBool(api, "output", "network", "failover", "state", "is-partner-present"),
            cableRedundancyBroken = networkRedundancyBroken,
        )
    }

    /**
     * Pairs each key of the frames object with that entry's name. An entry that is not an object,
     * or whose name is missing or blank, is dropped. A missing frames object gives an empty list.
     */
    private fun testPatternFrameStores(api: JsonObject): List<Pair<String, String>> {
        val storesObj = dig(api, listOf("override", "test-pattern", "frame-store", "frames")) as? JsonObject
            ?: return emptyList()
        return storesObj.entries.mapNotNull { (key, value) ->
            val name = ((value as? JsonObject)?.get("name") as? JsonPrimitive)?.contentOrNull
            if (name.isNullOrBlank()) null else key to name
        }
    }

    /**
     * Lenient mode accepts some input that strict JSON rejects, such as unquoted string values.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * The check is a case-insensitive substring match, so "Fan Failure" matches "fail", while "OK"
     * or "Running" match nothing.
     */
    private fun looksLikeFault(status: String): Boolean {
        val s = status.lowercase()
        return listOf("fail", "fault", "error", "stopped", "broken", "lost", "critical").any { s.contains(it) }
    }

    /**
     * Returns null at the first missing key or at any step that is not an object. An empty path
     * returns obj itself.
     */
    private fun dig(obj: JsonObject, path: List<String>): JsonElement? {
        var cur: JsonElement = obj
        for (part in path) {
            cur = (cur as? JsonObject)?.get(part) ?: return null
        }
        return cur
    }

    /**
     * Uses the primitive's text, so a quoted "42.5" also reads as 42.5. A boolean or a JSON null
     * gives null.
     */
    private fun parseNum(api: JsonObject, vararg path: String): Double? =
        (dig(api, path.toList()) as? JsonPrimitive)?.doubleOrNull

    // Strings are returned as-is; other primitives count as absent when blank.
    private fun parseStr(api: JsonObject, vararg path: String): String? {
        val prim = dig(api, path.toList()) as? JsonPrimitive ?: return null
        // A JSON null primitive has content "null", which is not blank, so an explicit null value
        // is checked for first and treated as absent.
        if (prim is JsonNull) return null
        // A non-string primitive is returned as its text, so the number 7 gives "7".
        return if (prim.isString) prim.content else prim.content.takeIf { it.isNotBlank() }
    }

    /**
     * Only true or false content yields a value. A number such as 1 gives null.
     */
    private fun parseBool(api: JsonObject, vararg path: String): Boolean? =
        (dig(api, path.toList()) as? JsonPrimitive)?.booleanOrNull

    private fun parseFanStatus(api: JsonObject, vararg path: String): String? = parseStr(api, *path)

    /**
     * Both "incorrect-loop-found" and "one-to-many-error" count as broken. Because "no-loop-found"
     * itself contains "loop-found", the last clause holds exactly when "no-loop-found" is present.
     * So "no-loop-found" returns true, "loop-found" alone returns false, and null returns false.
     */
    internal fun parseLoopBroken(s: String?): Boolean {
        if (s == null) return false
        val l = s.lowercase()
        return l.contains("incorrect-loop-found") || l.contains("one-to-many-error") ||
            (l.contains("loop-found") && l.contains("no-loop-found"))
    }
}
