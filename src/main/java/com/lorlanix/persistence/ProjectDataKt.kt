/*
 * Converts an in-memory project to JSON bytes and back. snapshotProjectData copies the store's
 * current values into ProjectData, and encodeProject serializes that with the shared projectJson
 * configuration, then rewrites some enum values into older on-disk forms. Loading runs the
 * reverse: the text passes through migrateProjectJson to restore serializer-ready names, is
 * decoded with the same configuration, and is then stamped with schema version 1 by
 * migrateLoadedProject. The two string decoders differ only on failure: one logs and yields null,
 * the other lets the exception reach the caller.
 */
package com.lorlanix.persistence

import com.lorlanix.models.ProjectStore
import com.lorlanix.models.SummaryBreakoutAssignment
import kotlinx.serialization.json.Json

/**
 * Shared by every encode and decode here, so changing an option affects both saving and loading.
 */
val projectJson = Json {
    // Lets files holding fields that ProjectData does not declare still load; those keys are
    // dropped on decode.
    ignoreUnknownKeys = true
    // Properties equal to their defaults are still written, so saved files list every field rather
    // than only the changed ones.
    encodeDefaults    = true
    // Relaxes parsing, for example accepting unquoted strings, so slightly non-standard files
    // still decode.
    isLenient         = true
}

/**
 * The text written is not what ProjectData.serializer() reads directly, so reading it back must go
 * through migrateProjectJson.
 */
fun encodeProject(data: ProjectData): ByteArray {
    // Write enum values in the legacy on-disk forms: ordinals for the wiring
    // routing mode, display names for the power formula and power standard.
    val raw = projectJson.encodeToString(ProjectData.serializer(), data)
    // These patterns rely on the compact output, with no space after the colon, and match whole
    // key-value pairs, so the same name under another key is left alone. For example, trRowMajor
    // is saved as "wiringRoutingMode":3, and EU16_1P as "EU16 230V Single Phase". The closing
    // quote in each pattern keeps "EU16" from matching inside "EU16_1P".
    val compatible = raw
        .replace("\"wiringRoutingMode\":\"tlColMajor\"", "\"wiringRoutingMode\":0")
        .replace("\"wiringRoutingMode\":\"tlRowMajor\"", "\"wiringRoutingMode\":1")
        .replace("\"wiringRoutingMode\":\"trColMajor\"", "\"wiringRoutingMode\":2")
        .replace("\"wiringRoutingMode\":\"trRowMajor\"", "\"wiringRoutingMode\":3")
        .replace("\"wiringRoutingMode\":\"blColMajor\"", "\"wiringRoutingMode\":4")
        .replace("\"wiringRoutingMode\":\"blRowMajor\"", "\"wiringRoutingMode\":5")
        .replace("\"wiringRoutingMode\":\"brColMajor\"", "\"wiringRoutingMode\":6")
        .replace("\"wiringRoutingMode\":\"brRowMajor\"", "\"wiringRoutingMode\":7")
        .replace(
            "\"powerWattFormula\":\"fullWhite\"",
            "\"powerWattFormula\":\"Max (Full White)\"",
        )
        .replace(
            "\"powerWattFormula\":\"atBrightness\"",
            "\"powerWattFormula\":\"adjusted\"",
        )
        .replace(
            "\"screenPowerStandard\":\"EU16_1P\"",
            "\"screenPowerStandard\":\"EU16 230V Single Phase\"",
        )
        .replace(
            "\"screenPowerStandard\":\"EU32_1P\"",
            "\"screenPowerStandard\":\"EU32 230V Single Phase\"",
        )
        .replace(
            "\"screenPowerStandard\":\"USA\"",
            "\"screenPowerStandard\":\"USA 208V\"",
        )
        .replace(
            "\"screenPowerStandard\":\"EU16\"",
            "\"screenPowerStandard\":\"EU16 230V\"",
        )
        .replace(
            "\"screenPowerStandard\":\"EU32\"",
            "\"screenPowerStandard\":\"EU32 230V\"",
        )
        .replace(
            "\"screenPowerStandard\":\"USA1P\"",
            "\"screenPowerStandard\":\"USA 120V\"",
        )
    // encodeToByteArray writes UTF-8, which matches decodeToString in the byte overload below.
    return compatible.encodeToByteArray()
}

/**
 * The bytes are read as UTF-8 and handed to the string overload, so both share the same migration
 * and the same null-on-failure result.
 */
fun decodeProject(bytes: ByteArray): ProjectData? =
    decodeProject(bytes.decodeToString())

/**
 * Returns null instead of throwing when the text cannot be parsed or does not fit ProjectData.
 */
fun decodeProject(json: String): ProjectData? {
    // The text is migrated first; fed directly, the ordinals and display names written by
    // encodeProject would not match the names the serializer reads.
    val strict = runCatching {
        projectJson.decodeFromString(ProjectData.serializer(), migrateProjectJson(json))
    }
    // Only the exception class and at most the first 300 characters of its message go to standard
    // output; the error itself is not passed on.
    strict.exceptionOrNull()?.let { err ->
        println("[LorlaNix] decodeProject FAILED: ${err::class.simpleName}: ${err.message?.take(300)}")
    }
    // A successful decode still passes through migrateLoadedProject, so a returned project never
    // has a schemaVersion below 1.
    return strict.getOrNull()?.let { migrateLoadedProject(it) }
}

/**
 * Takes the same path as decodeProject(String), but any exception from migration or decoding
 * reaches the caller unchanged and nothing is logged.
 */
fun decodeProjectOrThrow(json: String): ProjectData {
    val strict = runCatching {
        projectJson.decodeFromString(ProjectData.serializer(), migrateProjectJson(json))
    }.getOrElse { error ->
        throw error
    }
    // Version stamping happens only after a successful decode.
    return migrateLoadedProject(strict)
}

/**
 * Schema-0 saves are stamped as version 1; this product's walls carry no field that changed
 * between the two. Data already at version 1 or higher is returned as is, so running this
 * again changes nothing.
 */
private fun migrateLoadedProject(data: ProjectData): ProjectData {
    if (data.schemaVersion >= 1) return data
    // copy keeps every other field, so a schema-0 project differs from its loaded form only in the
    // version number.
    return data.copy(
        schemaVersion = 1,
    )
}

/**
 * Captures the current state of [store] as [ProjectData]; empty collections
 * and default preview settings are left out (stored as null).
 */
fun snapshotProjectData(store: ProjectStore): ProjectData = ProjectData(
    projectName            = store.projectName.value,
    walls                  = store.walls.value,
    logos                  = store.logos.value,
    selectedLogoID         = store.selectedLogoID.value,
    summaryPDFVersion      = store.summaryPDFVersion.value,
    mediaGuideVersion      = store.mediaGuideVersion.value,
    manualAdditions        = store.manualAdditions.value,
    gearOverrides          = store.gearOverrides.value,
    perScreenOverrides     = store.perScreenOverrides.value,
    gearTemplates          = store.gearTemplates.value,
    inventory              = store.embeddedInventory.value,
    overlayShowTitles      = store.overlayShowTitles,
    overlayShowLogo        = store.overlayShowLogo,
    overlayShowProcessorZones = store.overlayShowProcessorZones,
    overlayShowCoords      = store.overlayShowCoords,
    overlayShowLabels      = store.overlayShowLabels,
    overlayShowGuides      = store.overlayShowGuides,
    overlayShowSmpte       = store.overlayShowSmpte,
    overlayShowArMarkers   = store.overlayShowArMarkers.takeIf { it },
    producerShowGapSpacing = store.producerShowGapSpacing,
    summaryExportForBreakout = store.summaryExportForBreakout.value,
    summaryGearListByScreen = store.summaryGearListByScreen.value,
    summaryBreakouts        = store.summaryBreakouts.value,
    summaryBreakoutAssignments = store.summaryBreakoutAssignments.value.map { (screenID, breakoutID) ->
        SummaryBreakoutAssignment(screenID = screenID, breakoutID = breakoutID)
    },
    customProducts = store.customProducts.value.takeIf { it.isNotEmpty() },
    processorConfigs = store.processorConfigs.value.takeIf { it.isNotEmpty() },
    previewSettings = store.previewSettings.value.filterValues { !it.isDefault() }.takeIf { it.isNotEmpty() },
    liveMonitorIps = store.liveMonitorIps.value.takeIf { it.isNotEmpty() },
    liveMonitorStacks = store.liveMonitorStacks.value.takeIf { it.isNotEmpty() },
    liveMonitorLog = store.liveMonitorLog.value.takeIf { it.isNotEmpty() },
    projectSnapshots = store.projectSnapshots.value.takeIf { it.isNotEmpty() },
    hiddenProjectSnapshotIds = store.hiddenProjectSnapshotIds.value.toList().takeIf { it.isNotEmpty() },
    schemaVersion = 1,
)

/**
 * Rewrites legacy enum encodings in a project JSON string into the forms
 * the serializer expects.
 */
fun migrateProjectJson(json: String): String {
    // Display names and ordinals back to enum names.
    var result = json
    // Each pattern allows whitespace after the colon, so pretty-printed or hand-edited files
    // migrate too; the replacement always writes the compact form.
    result = Regex("\"powerWattFormula\":\\s*\"Max \\(Full White\\)\"")
        .replace(result, "\"powerWattFormula\":\"fullWhite\"")
    result = Regex("\"powerWattFormula\":\\s*\"adjusted\"")
        .replace(result, "\"powerWattFormula\":\"atBrightness\"")
    // Two legacy spellings, "adjusted" and "At Brightness", both map to atBrightness;
    // encodeProject writes only "adjusted".
    result = Regex("\"powerWattFormula\":\\s*\"At Brightness\"")
        .replace(result, "\"powerWattFormula\":\"atBrightness\"")
    // Ordinals 0 through 7 map back in the order encodeProject assigns them: tl, tr, bl, br, each
    // column-major before row-major. For example, 3 becomes trRowMajor.
    result = Regex("\"wiringRoutingMode\":\\s*0")
        .replace(result, "\"wiringRoutingMode\":\"tlColMajor\"")
    result = Regex("\"wiringRoutingMode\":\\s*1")
        .replace(result, "\"wiringRoutingMode\":\"tlRowMajor\"")
    result = Regex("\"wiringRoutingMode\":\\s*2")
        .replace(result, "\"wiringRoutingMode\":\"trColMajor\"")
    result = Regex("\"wiringRoutingMode\":\\s*3")
        .replace(result, "\"wiringRoutingMode\":\"trRowMajor\"")
    result = Regex("\"wiringRoutingMode\":\\s*4")
        .replace(result, "\"wiringRoutingMode\":\"blColMajor\"")
    result = Regex("\"wiringRoutingMode\":\\s*5")
        .replace(result, "\"wiringRoutingMode\":\"blRowMajor\"")
    result = Regex("\"wiringRoutingMode\":\\s*6")
        .replace(result, "\"wiringRoutingMode\":\"brColMajor\"")
    result = Regex("\"wiringRoutingMode\":\\s*7")
        .replace(result, "\"wiringRoutingMode\":\"brRowMajor\"")
    // Because each pattern ends at the closing quote, "EU16 230V" cannot match within "EU16 230V
    // Single Phase", so the order of these six rewrites does not change the result.
    result = Regex("\"screenPowerStandard\":\\s*\"EU16 230V Single Phase\"")
        .replace(result, "\"screenPowerStandard\":\"EU16_1P\"")
    result = Regex("\"screenPowerStandard\":\\s*\"EU32 230V Single Phase\"")
        .replace(result, "\"screenPowerStandard\":\"EU32_1P\"")
    result = Regex("\"screenPowerStandard\":\\s*\"USA 208V\"")
        .replace(result, "\"screenPowerStandard\":\"USA\"")
    result = Regex("\"screenPowerStandard\":\\s*\"EU16 230V\"")
        .replace(result, "\"screenPowerStandard\":\"EU16\"")
    result = Regex("\"screenPowerStandard\":\\s*\"EU32 230V\"")
        .replace(result, "\"screenPowerStandard\":\"EU32\"")
    result = Regex("\"screenPowerStandard\":\\s*\"USA 120V\"")
        .replace(result, "\"screenPowerStandard\":\"USA1P\"")
    // Category enum names to display names:
    //   "FIXTURES"        → "Fixtures"
    //   "SPECIAL_FIXTURES" → "Special Fixtures"
    //   "RIGGING_HANGING"  → "Rigging – Hanging"
    //   "RIGGING_FLOOR"    → "Rigging – Floor"
    //   "RIGGING_HARDWARE" → "Rigging Hardware"
    //   "SIGNAL"           → "Signal"
    //   "POWER"            → "Power"
    //   "CONTROL"          → "Control & Networking"
    //   "ADDITIONS"        → "Additions"
    //   "ACCESSORIES"      → "Accessories"
    //   "INVENTORY_ONLY"   → "In Inventory"
    result = result
        .replace("\"category\":\"FIXTURES\"",         "\"category\":\"Fixtures\"")
        .replace("\"category\":\"SPECIAL_FIXTURES\"",  "\"category\":\"Special Fixtures\"")
        .replace("\"category\":\"RIGGING_HANGING\"",   "\"category\":\"Rigging – Hanging\"")
        .replace("\"category\":\"RIGGING_FLOOR\"",     "\"category\":\"Rigging – Floor\"")
        .replace("\"category\":\"RIGGING_HARDWARE\"",  "\"category\":\"Rigging Hardware\"")
        .replace("\"category\":\"SIGNAL\"",            "\"category\":\"Signal\"")
        .replace("\"category\":\"POWER\"",             "\"category\":\"Power\"")
        .replace("\"category\":\"CONTROL\"",           "\"category\":\"Control & Networking\"")
        .replace("\"category\":\"ADDITIONS\"",         "\"category\":\"Additions\"")
        .replace("\"category\":\"ACCESSORIES\"",       "\"category\":\"Accessories\"")
        .replace("\"category\":\"INVENTORY_ONLY\"",    "\"category\":\"In Inventory\"")
    // Unlike the regex rewrites above, the category replacements match only the compact form with
    // no whitespace after the colon. Text holding none of the listed forms comes back unchanged.
    return result
}
