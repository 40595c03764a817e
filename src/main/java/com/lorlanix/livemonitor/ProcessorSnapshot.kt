package com.lorlanix.livemonitor

import kotlinx.serialization.json.JsonObject

/**
 * Normalized view of one processor poll. Nullable fields are null when the adapter
 * doesn't report them. [frameStores] holds (label, value) pairs.
 */
data class ProcessorSnapshot(
    val brand: ProcessorBrand = ProcessorBrand.BROMPTON,
    val brightnessUnit: String = "nits",
    /**
     * Brand-provided alarms: when non-null they REPLACE the shared rule stack in [alarms].
     * Left null, the shared stack is derived from the fields below.
     */
    val nativeAlarms: List<ProcessorAlarm>? = null,
    val name: String? = null,
    val type: String? = null,
    val serial: String? = null,
    val software: String? = null,
    val projectName: String? = null,
    val uptimeSeconds: Double? = null,
    val onlinePanels: Int? = null,
    val associatedPanels: Int? = null,
    val errorPanels: Int? = null,
    val brightnessNits: Double? = null,
    val colorTemperatureK: Double? = null,
    val blackout: Boolean? = null,
    val freeze: Boolean? = null,
    val testPattern: Boolean? = null,
    val testPatternType: String? = null,
    val frameStores: List<Pair<String, String>> = emptyList(),
    val inputPort: String? = null,
    val inputType: String? = null,
    val inputWidth: Int? = null,
    val inputHeight: Int? = null,
    val inputRefreshHz: Double? = null,
    val presetNumber: Int? = null,
    val presetName: String? = null,
    val gamma: Double? = null,
    val gainIntensity: Double? = null,
    val gainRed: Double? = null,
    val gainGreen: Double? = null,
    val gainBlue: Double? = null,
    val darkMagic: Boolean? = null,
    val pureTone: Boolean? = null,
    val extendedBitDepth: Boolean? = null,
    val networkBitDepth: Int? = null,
    val genlockSource: String? = null,
    val loop1State: String? = null,
    val loop2State: String? = null,
    /** Highest reported temperature in °C; null when not reported. */
    val maxTemperatureC: Double? = null,
    /** Fan fault messages; each becomes a critical alarm. Empty when none. */
    val fanFaults: List<String> = emptyList(),
    // Null when not reported.
    val failoverActive: Boolean? = null,
    val failoverPartnerPresent: Boolean? = null,
    val cableRedundancyBroken: Boolean = false,
    // Helios only; null when not reported.
    val outputCount: Int? = null,
    val inputCount: Int? = null,
    val selectedInputName: String? = null,
    val redundancyEnabled: Boolean? = null,
    val redundancyActive: Boolean? = null,
    /** Raw Helios JSON tree backing these fields, if any. */
    val heliosRaw: JsonObject? = null,
) {
    /**
     * Native alarms win; otherwise the derived stack. Rules over missing fields add
     * nothing.
     */
    val alarms: List<ProcessorAlarm> get() = nativeAlarms ?: buildList {
        // Zero or an unreported count adds nothing, and exactly one panel reads "1 panel in
        // error".
        errorPanels?.takeIf { it > 0 }?.let {
            add(
                ProcessorAlarm(
                    AlarmLevel.CRITICAL,
                    "$it panel${if (it == 1) "" else "s"} in error",
                ),
            )
        }
        // Both counts must be reported, and fewer associated than online panels raises nothing.
        // For example, 12 associated and 10 online gives "2 panels offline".
        if (associatedPanels != null && onlinePanels != null && associatedPanels > onlinePanels) {
            val missing = associatedPanels - onlinePanels
            add(
                ProcessorAlarm(
                    AlarmLevel.CRITICAL,
                    "$missing panel${if (missing == 1) "" else "s"} offline",
                ),
            )
        }
        // Each message becomes its own critical alarm, so duplicate messages give duplicate
        // alarms.
        fanFaults.forEach { add(ProcessorAlarm(AlarmLevel.CRITICAL, it)) }
        // Only one temperature alarm is raised: 85.0 or above is critical, otherwise 75.0 or above
        // is a warning. The reading is truncated, so 84.9 shows as "Warm 84°C".
        maxTemperatureC?.let { t ->
            when {
                t >= 85.0 -> add(ProcessorAlarm(AlarmLevel.CRITICAL, "High temperature ${t.toInt()}\u00b0C"))
                t >= 75.0 -> add(ProcessorAlarm(AlarmLevel.WARNING, "Warm ${t.toInt()}\u00b0C"))
            }
        }
        // A null flag counts as not active, so unreported failover never raises an alarm.
        if (failoverActive == true) {
            add(ProcessorAlarm(AlarmLevel.WARNING, "Running on failover (backup) data path"))
            // Checked only while failover is active, and a null partner flag adds nothing, so an
            // absent partner is flagged only when failover is actually in use.
            if (failoverPartnerPresent == false) {
                add(ProcessorAlarm(AlarmLevel.WARNING, "Failover partner not present"))
            }
        }
        if (cableRedundancyBroken) {
            add(ProcessorAlarm(AlarmLevel.WARNING, "Cable-loop redundancy broken"))
        }
        // Blackout, freeze and pattern are reported as info only, because they are deliberate
        // output states and not faults.
        if (blackout == true) add(ProcessorAlarm(AlarmLevel.INFO, "Blackout active"))
        if (freeze == true) add(ProcessorAlarm(AlarmLevel.INFO, "Freeze active"))
        if (testPattern == true) add(ProcessorAlarm(AlarmLevel.INFO, "Video pattern active"))
    }

    /** Worst alarm level present, or null when there are no alarms. */
    val worstLevel: AlarmLevel?
        get() = alarms.maxByOrNull { it.level.ordinal }?.level
}
