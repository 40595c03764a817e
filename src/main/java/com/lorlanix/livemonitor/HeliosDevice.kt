/*
 * Presents a device's JSON tree as typed, read-only properties for a UI. Everything starts from
 * `at`, which walks a key path from `root`. Fixture data under `sys.fixtures` supplies choice
 * captions, numeric ranges, output modes, test patterns and sensor limits, and is merged with live
 * values from `dev` and `sys`. Each property is recomputed from `root` on every read, with no
 * cached state. Missing or mistyped nodes turn into null, an empty list or a default rather than
 * an exception.
 */
package com.lorlanix.livemonitor

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * Typed read-side view over a device's [root] JSON. Absent fields yield
 * null/empty; the UI decides what to render.
 */
class HeliosDevice(val root: JsonObject) {

    // ---------- JSON plumbing ----------

    fun at(path: List<String>): JsonElement? {
        // An empty path returns `root` itself. Any missing key, or a step into a non-object such
        // as an array or primitive, ends the walk with null.
        var cur: JsonElement = root
        for (k in path) cur = (cur as? JsonObject)?.get(k) ?: return null
        return cur
    }

    fun obj(path: List<String>): JsonObject? = at(path) as? JsonObject
    /**
     * `doubleOrNull` parses the primitive's content, so a quoted "3.5" also reads as 3.5, while
     * JSON null or non-numeric text gives null.
     */
    fun num(path: List<String>): Double? = (at(path) as? JsonPrimitive)?.doubleOrNull
    fun bool(path: List<String>): Boolean? = (at(path) as? JsonPrimitive)?.booleanOrNull
    /**
     * Only string primitives pass, so numbers, booleans and JSON null all give null here, even
     * though they have content.
     */
    fun str(path: List<String>): String? =
        (at(path) as? JsonPrimitive)?.takeIf { it.isString }?.content

    // ---------- fixtures ----------

    private val fixtures: JsonObject? get() = obj(listOf("sys", "fixtures"))

    /** This hardware's fixtures: the node named by the ingest type, else the first non-display/sys object. */
    private val hwFixtures: JsonObject?
        get() = str(listOf("dev", "ingest", "info", "type"))
            ?.let { fixtures?.get(it) as? JsonObject }
            ?: fixtures?.entries?.firstOrNull { (k, v) ->
                k != "display" && k != "sys" && v is JsonObject
            }?.value as? JsonObject

    /** Choice entries (key -> caption) of a fixture choice node, or empty. */
    fun fixtureChoices(path: List<String>): List<Pair<String, String>> {
        // The path is relative to `sys.fixtures`, not to `root`. Entries whose value is an object
        // or array are dropped, and a numeric value becomes its text, e.g. `{"a":1}` gives
        // ("a","1").
        val node = fixtureAt(path) as? JsonObject ?: return emptyList()
        return node.entries.mapNotNull { (k, v) ->
            (v as? JsonPrimitive)?.content?.let { k to it }
        }
    }

    /** min..max of a fixture range node, or null. */
    fun fixtureRange(path: List<String>): ClosedFloatingPointRange<Double>? {
        // Both `min` and `max` must be numeric, or the whole range is null.
        val node = fixtureAt(path) as? JsonObject ?: return null
        val min = (node["min"] as? JsonPrimitive)?.doubleOrNull ?: return null
        val max = (node["max"] as? JsonPrimitive)?.doubleOrNull ?: return null
        return min..max
    }

    /**
     * The walk matches `at` but starts from the fixtures object, and the `return null` inside the
     * inline `let` exits this function. An empty path yields the fixtures object itself.
     */
    private fun fixtureAt(path: List<String>): JsonElement? =
        fixtures?.let { f ->
            var cur: JsonElement = f
            for (k in path) cur = (cur as? JsonObject)?.get(k) ?: return null
            cur
        }

    // ---------- identity ----------

    val name: String? get() = str(listOf("sys", "description"))
    val model: String? get() = str(listOf("sys", "info", "model"))
    val serial: String? get() = str(listOf("sys", "info", "serial"))
    val appVersion: String? get() = str(listOf("sys", "info", "version", "app"))
    val osVersion: String? get() = str(listOf("sys", "info", "version", "os"))
    /**
     * Unlike the other identity fields, this one is read from the ingest section under `dev`
     * rather than from `sys`.
     */
    val firmware: String? get() = str(listOf("dev", "ingest", "info", "version", "firmware"))
    val ipAddress: String? get() = str(listOf("sys", "ipAddress"))
    val macAddress: String? get() = str(listOf("sys", "macAddress"))

    // ---------- redundancy ----------

    val redundancyMode: String? get() = str(listOf("dev", "display", "redundancy", "mode"))
    /** Pretty label via the fixture's `redundancy.mode` choices. */
    val redundancyModeLabel: String?
        get() {
            // If no fixture choice matches the live key, the raw key is shown instead, so a label
            // is null only when the mode itself is absent.
            val key = redundancyMode ?: return null
            return fixtureChoices(listOf("display", "redundancy", "mode"))
                .firstOrNull { it.first == key }?.second ?: key
        }
    val redundancyRole: String? get() = str(listOf("dev", "display", "redundancy", "role"))
    val redundancyState: String? get() = str(listOf("dev", "display", "redundancy", "state"))
    /**
     * A blank or whitespace-only string is treated as absent.
     */
    val redundancyInfo: String?
        get() = str(listOf("dev", "display", "redundancy", "info"))?.takeIf { it.isNotBlank() }

    // ---------- output ----------

    data class OutputMode(
        val key: String,
        val brief: String,
        val licensed: Boolean,
        val available: Boolean,
        val priority: Int,
    )

    val outputModes: List<OutputMode>
        get() {
            /**
             * `hwFixtures` first tries the fixture node named by `dev.ingest.info.type`. If that
             * is missing, it falls back to the first object entry that is neither "display" nor
             * "sys", so the result depends on the key order of the fixtures.
             */
            val modes = hwFixtures?.get("modes") as? JsonObject ?: return emptyList()
            return modes.entries.mapNotNull { (k, v) ->
                val node = v as? JsonObject ?: return@mapNotNull null
                // A mode missing `brief` uses its key as the label. `licensed` and `available` are
                // true only when the value parses as true, and `priority` is truncated toward
                // zero, with 0 when it is missing.
                OutputMode(
                    key = k,
                    brief = (node["brief"] as? JsonPrimitive)?.content ?: k,
                    licensed = (node["license"] as? JsonPrimitive)?.booleanOrNull == true,
                    available = (node["available"] as? JsonPrimitive)?.booleanOrNull == true,
                    priority = (node["priority"] as? JsonPrimitive)?.doubleOrNull?.toInt() ?: 0,
                )
            }
        }

    /** Highest-priority available + licensed mode. */
    val likelyOutputMode: OutputMode?
        get() = outputModes.filter { it.available && it.licensed }
            .maxByOrNull { it.priority }

    /**
     * A fractional count is truncated, e.g. 12.7 becomes 12.
     */
    val tilesCount: Int? get() = num(listOf("dev", "display", "tilesCount"))?.toInt()
    val tilesInfo: String? get() = str(listOf("dev", "display", "tilesInfo"))

    data class OutputPort(
        val number: String,
        val info: String?,
        val speedMbps: Int?,
        val tilesCount: Int?,
        val tilesInfo: String?,
        val alerts: Int,
        val switchId: String?,
        val switchPort: Int?,
        val sensors: List<Sensor>,
    ) {
        // A null speed counts as not linked.
        val linked: Boolean get() = (speedMbps ?: 0) > 0
        /** "10GbE" / "1GbE" / "100Mb" / "-". */
        val linkLabel: String
            get() = speedMbps?.let { s ->
                when {
                    // Only whole multiples of 1000 are shown in GbE: 10000 gives "10GbE" and 1000
                    // gives "1GbE", while 2500 gives "2500Mb" and 100 gives "100Mb".
                    s <= 0 -> "-"
                    s >= 1000 && s % 1000 == 0 -> "${s / 1000}GbE"
                    else -> "${s}Mb"
                }
            } ?: "-"
    }

    val outputPorts: List<OutputPort>
        get() {
            val ports = obj(listOf("dev", "ingest", "ports")) ?: return emptyList()
            val fixPorts = hwFixtures?.get("ports") as? JsonObject
            // Ports are ordered numerically by key, so "10","2","x" becomes 2, 10, x. Non-numeric
            // keys sort last, and because `sortedBy` is stable they keep their JSON order among
            // themselves.
            return ports.entries.sortedBy { it.key.toIntOrNull() ?: Int.MAX_VALUE }.mapNotNull { (n, v) ->
                val p = v as? JsonObject ?: return@mapNotNull null
                // Blank strings become null and a missing alert count becomes 0. A negative switch
                // port is dropped. Sensor limits come from the fixture port entry with the same
                // key.
                OutputPort(
                    number = n,
                    info = p.stringOrNull("info"),
                    speedMbps = p.intOrNull("speedMbps"),
                    tilesCount = p.intOrNull("tilesCount"),
                    tilesInfo = p.stringOrNull("tilesInfo"),
                    alerts = p.intOrNull("alertsCount") ?: 0,
                    switchId = p.stringOrNull("switchId"),
                    switchPort = p.intOrNull("switchPort")?.takeIf { it >= 0 },
                    sensors = sensorsFrom(
                        p, fixPorts?.get(n) as? JsonObject,
                        listOf("temps", "volts", "currents")
                    ),
                )
            }
        }

    data class InputPort(
        val number: String,
        val info: String?,
        val valid: Boolean,
        val alerts: Int,
    )

    val inputPorts: List<InputPort>
        get() {
            val ports = obj(listOf("dev", "ingest", "portsIn")) ?: return emptyList()
            /**
             * Ordering matches `outputPorts`. Here `info` takes the raw content with no blank
             * filter, so an empty string stays empty rather than becoming null.
             */
            return ports.entries.sortedBy { it.key.toIntOrNull() ?: Int.MAX_VALUE }.mapNotNull { (n, v) ->
                val p = v as? JsonObject ?: return@mapNotNull null
                InputPort(
                    number = n,
                    info = (p["info"] as? JsonPrimitive)?.content,
                    valid = (p["valid"] as? JsonPrimitive)?.booleanOrNull == true,
                    alerts = (p["alertsCount"] as? JsonPrimitive)?.doubleOrNull?.toInt() ?: 0,
                )
            }
        }

    // ---------- input ----------

    data class InputSignal(
        val key: String,
        val name: String,
        val valid: Boolean,
        val resolution: String?,
        val format: String?,
        val freq: Double?,
    )

    val inputs: List<InputSignal>
        get() {
            val node = obj(listOf("dev", "ingest", "inputs")) ?: return emptyList()
            /**
             * Inputs keep the JSON key order of the node.
             */
            return node.entries.mapNotNull { (k, v) ->
                val s = v as? JsonObject ?: return@mapNotNull null
                // A missing name falls back to the key, and a format of "-" becomes null.
                InputSignal(
                    key = k,
                    name = (s["name"] as? JsonPrimitive)?.content ?: k,
                    valid = (s["valid"] as? JsonPrimitive)?.booleanOrNull == true,
                    resolution = (s["resolution"] as? JsonPrimitive)?.content,
                    format = (s["format"] as? JsonPrimitive)?.content?.takeIf { it != "-" },
                    freq = (s["freq"] as? JsonPrimitive)?.doubleOrNull,
                )
            }
        }

    val activeInput: String? get() = str(listOf("dev", "ingest", "input"))

    // ---------- test patterns ----------

    data class TestPatternType(
        val key: String,
        val name: String,
        val tintable: Boolean,
    )

    val testPatternTypes: List<TestPatternType>
        get() {
            val node = (hwFixtures?.get("testPatterns") as? JsonObject)
                ?: return emptyList()
            // Patterns are sorted by display name, and entries with equal names keep their JSON
            // order.
            return node.entries.mapNotNull { (k, v) ->
                val p = v as? JsonObject ?: return@mapNotNull null
                TestPatternType(
                    key = k,
                    name = (p["name"] as? JsonPrimitive)?.content ?: k,
                    tintable = (p["tintable"] as? JsonPrimitive)?.booleanOrNull == true,
                )
            }.sortedBy { it.name }
        }

    // ---------- sensors ----------

    enum class SensorLevel { OK, WARNING, CRITICAL, UNKNOWN }

    data class Sensor(
        val group: String,
        val name: String,
        val value: Double,
        val normal: ClosedFloatingPointRange<Double>?,
        val valid: ClosedFloatingPointRange<Double>?,
    ) {
        /**
         * Group names outside the four known ones get an empty unit.
         */
        val unit: String
            get() = when (group) {
                "temps" -> "°C"
                "volts" -> "V"
                "currents" -> "A"
                "fans" -> "rpm"
                else -> ""
            }

        /**
         * Checks run in order, so being outside `valid` wins over being outside `normal`. For
         * example, with normal 20..60 and valid 0..90, a value of 70 gives WARNING and 95 gives
         * CRITICAL. With only one range present, a value inside it gives OK.
         */
        val level: SensorLevel
            get() = when {
                valid != null && value !in valid -> SensorLevel.CRITICAL
                normal != null && value !in normal -> SensorLevel.WARNING
                normal == null && valid == null -> when {
                    // No limits anywhere: color temps by raw level,
                    // leave everything else neutral.
                    group == "temps" -> when {
                        // With no limits at all, temperatures use fixed thresholds: 80 gives
                        // WARNING, 90 gives CRITICAL and 60 gives OK.
                        value >= 85.0 -> SensorLevel.CRITICAL
                        value >= 75.0 -> SensorLevel.WARNING
                        else -> SensorLevel.OK
                    }
                    else -> SensorLevel.UNKNOWN
                }
                else -> SensorLevel.OK
            }
    }

    /**
     * Sensors come out grouped in the order of `groups`, then in JSON key order within each group.
     * Values that are not numeric are skipped.
     */
    private fun sensorsFrom(
        values: JsonObject,
        fixGroups: JsonObject?,
        groups: List<String>,
    ): List<Sensor> = groups.flatMap { group ->
        val names = values[group] as? JsonObject ?: return@flatMap emptyList()
        val ranges = fixGroups?.get(group) as? JsonObject
        names.entries.mapNotNull { (name, v) ->
            val value = (v as? JsonPrimitive)?.doubleOrNull ?: return@mapNotNull null
            // Limits are looked up at `fixGroups[group][name].range.normal` and `.valid`. Any gap
            // along that path leaves the matching range null.
            val range = ranges?.get(name) as? JsonObject
            val rangeNode = range?.get("range") as? JsonObject
            Sensor(
                group = group,
                name = name,
                value = value,
                normal = rangeNode.rangeOf("normal"),
                valid = rangeNode.rangeOf("valid"),
            )
        }
    }

    /** Device-wide temps/volts/currents/fans sensors. */
    val processorSensors: List<Sensor>
        get() {
            // Unlike the per-port lists, this one includes fans. Limits are read from the hardware
            // fixture node's own group objects.
            val ingest = obj(listOf("dev", "ingest")) ?: return emptyList()
            return sensorsFrom(
                ingest, hwFixtures,
                listOf("temps", "fans", "volts", "currents")
            )
        }

    /** Worst live level across processor + output-port sensors. */
    val worstSensorLevel: SensorLevel?
        get() = (processorSensors + outputPorts.flatMap { it.sensors })
            .map { it.level }
            .filter { it == SensorLevel.WARNING || it == SensorLevel.CRITICAL }
            .maxByOrNull { it.ordinal }

    // ---------- processor ----------

    val counters: List<Pair<String, Double>>
        get() {
            // Only numeric counters are kept, and other entries are dropped silently.
            val node = obj(listOf("dev", "ingest", "counters"))
                ?: return emptyList()
            return node.entries.mapNotNull { (k, v) ->
                (v as? JsonPrimitive)?.doubleOrNull?.let { k to it }
            }
        }

    // ---------- receivers ----------

    data class Receiver(
        val id: String,
        val connected: Boolean?,
        val fields: List<Pair<String, String>>,
        val sensors: List<Sensor>,
    )

    val receivers: List<Receiver>
        get() {
            val recv = obj(listOf("dev", "receivers")) ?: return emptyList()
            return recv.entries.mapNotNull { (id, v) ->
                val node = v as? JsonObject ?: return@mapNotNull null
                // A fresh list is built for each receiver, so the fields of one receiver never
                // carry into the next.
                val fields = mutableListOf<Pair<String, String>>()
                // Nested keys are joined with dots, e.g. `{"info":{"connected":true}}` becomes
                // ("info.connected","true"). Arrays are kept as their JSON text, and JSON null
                // shows as "null" because it is a primitive.
                fun JsonElement.flat(prefix: String) {
                    when (this) {
                        is JsonObject -> entries.forEach { (k, c) ->
                            c.flat(if (prefix.isEmpty()) k else "$prefix.$k")
                        }
                        is JsonPrimitive -> fields.add(prefix to content)
                        else -> fields.add(prefix to toString())
                    }
                }
                // Called with an empty prefix so that top-level keys appear without a leading dot.
                node.flat("")
                // `connected` is null when `info.connected` is missing or does not parse as a
                // boolean.
                Receiver(
                    id = id,
                    connected = ((node["info"] as? JsonObject)?.get("connected")
                            as? JsonPrimitive)?.booleanOrNull,
                    fields = fields,
                    // no fixture ranges passed -> threshold fallback
                    sensors = sensorsFrom(
                        node, null,
                        listOf("temps", "volts", "currents", "fans")
                    ),
                )
            }
        }

    // ---------- alerts ----------

    data class Alert(
        val key: String,
        val brief: String,
        val severity: Int,
        val details: String?,
    )

    val alerts: List<Alert>
        get() {
            /**
             * Alerts keep the JSON key order, and entries that are not objects are skipped.
             */
            val node = obj(listOf("sys", "alerts")) ?: return emptyList()
            return node.entries.mapNotNull { (k, v) ->
                val a = v as? JsonObject ?: return@mapNotNull null
                // A missing severity defaults to 5, and a fractional one is truncated. `details`
                // falls back to `description` when it is absent.
                Alert(
                    key = k,
                    brief = (a["brief"] as? JsonPrimitive)?.content ?: k,
                    severity = (a["severity"] as? JsonPrimitive)
                        ?.doubleOrNull?.toInt() ?: 5,
                    details = (a["details"] as? JsonPrimitive)?.content
                        ?: (a["description"] as? JsonPrimitive)?.content,
                )
            }
        }

    // ---------- dynamic setting lists ----------

    /** Live choices for a setting, falling back to the spec's hints. */
    fun choicesFor(s: HeliosSetting.Choice): List<Pair<String, String>> {
        val live = when (val src = s.source) {
            is ChoiceSource.Fixture -> fixtureChoices(src.path)
            // A valid input gets a " ●" marker appended to its caption.
            ChoiceSource.Inputs -> inputs.map { it.key to it.name + (if (it.valid) " ●" else "") }
            ChoiceSource.TestPatterns -> testPatternTypes.map { it.key to it.name }
            // A static source never has live choices, so it always returns the setting's fallback
            // list.
            ChoiceSource.Static -> emptyList()
        }
        // The fallback is used only when the live list is empty, not when it merely lacks some
        // keys.
        return live.ifEmpty { s.fallback }
    }

    /** Live range for a setting, falling back to the spec's hint. */
    fun rangeFor(s: HeliosSetting.Number): ClosedFloatingPointRange<Double> =
        s.fixtureRange?.let { fixtureRange(it) } ?: s.range

    // ---------- helpers ----------

    private fun JsonObject.stringOrNull(k: String): String? =
        (this[k] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }

    /**
     * Truncates toward zero, so 2.9 becomes 2 and -0.5 becomes 0.
     */
    private fun JsonObject.intOrNull(k: String): Int? =
        (this[k] as? JsonPrimitive)?.doubleOrNull?.toInt()

    /**
     * Declared on a nullable receiver so callers can pass a missing `range` node directly and get
     * null back.
     */
    private fun JsonObject?.rangeOf(k: String): ClosedFloatingPointRange<Double>? {
        val node = (this?.get(k) as? JsonObject) ?: return null
        val min = (node["min"] as? JsonPrimitive)?.doubleOrNull
        val max = (node["max"] as? JsonPrimitive)?.doubleOrNull
        // Both ends are required, and the order of min and max is taken as given.
        return if (min != null && max != null) min..max else null
    }
}
