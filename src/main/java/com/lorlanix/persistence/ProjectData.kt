package com.lorlanix.persistence

import com.lorlanix.gear.rules.EmbeddedInventory
import com.lorlanix.livemonitor.MonitorLogEntry
import com.lorlanix.models.ByteArrayBase64Serializer
import com.lorlanix.models.CustomProduct
import com.lorlanix.models.GearOverride
import com.lorlanix.models.GearTemplate
import com.lorlanix.models.LogoEntry
import com.lorlanix.models.ManualAddition
import com.lorlanix.models.PreviewSettings
import com.lorlanix.models.ProcessorConfig
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.SummaryBreakout
import com.lorlanix.models.SummaryBreakoutAssignment
import com.lorlanix.models.UuidSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.util.UUID

// ---- Project data container ----

@Serializable
data class ProjectData(
    val projectName: String = "",
    val walls: List<ScreenWall> = emptyList(),
    val brightnessPercent: Double? = null,
    @Serializable(with = ByteArrayBase64Serializer::class) val logoImageData: ByteArray? = null,
    // The logo gallery and which entry is currently selected; both optional.
    val logos: List<LogoEntry>? = null,
    @Serializable(with = UuidSerializer::class) val selectedLogoID: UUID? = null,
    val summaryPDFVersion: Int? = null,
    val mediaGuideVersion: Int? = null,
    val manualAdditions: List<ManualAddition>? = null,
    val gearOverrides: Map<String, GearOverride>? = null,
    val perScreenOverrides: Map<String, Map<String, GearOverride>>? = null,
    val gearTemplates: List<GearTemplate>? = null,
    val inventory: EmbeddedInventory? = null,
    val overlayShowTitles: Boolean? = null,
    val overlayShowLogo: Boolean? = null,
    // Serialized under its older name "overlayShowSX40".
    @SerialName("overlayShowSX40") val overlayShowProcessorZones: Boolean? = null,
    val overlayShowCoords: Boolean? = null,
    val overlayShowLabels: Boolean? = null,
    val overlayShowGuides: Boolean? = null,
    val overlayShowSmpte: Boolean? = null,
    val overlayShowArMarkers: Boolean? = null,
    val producerShowGapSpacing: Boolean? = null,
    val summaryExportForBreakout: Boolean? = null,
    val summaryGearListByScreen: Boolean? = null,
    val summaryBreakouts: List<SummaryBreakout>? = null,
    val summaryBreakoutAssignments: List<SummaryBreakoutAssignment>? = null,
    val customProducts: List<CustomProduct>? = null,
    val processorConfigs: List<ProcessorConfig>? = null,
    val previewSettings: Map<String, PreviewSettings>? = null,
    /**
     * Live Monitor's processor IP list, saved inside the project.
     * `null` means the project has none stored.
     */
    val liveMonitorIps: List<String>? = null,
    /**
     * View layout for the Live Monitor. Each outer entry is a stack of
     * processor IPs. Stored next to [liveMonitorIps]; `null` when absent.
     */
    val liveMonitorStacks: List<List<String>>? = null,
    /**
     * The Live Monitor connection log as of the last save; `null` when absent.
     */
    val liveMonitorLog: List<MonitorLogEntry>? = null,
    /**
     * The project's screen snapshots as of the last save; `null` when absent.
     */
    val projectSnapshots: List<ScreenSnapshot>? = null,
    /**
     * Ids of project snapshots that should not be shown; `null` when absent.
     */
    val hiddenProjectSnapshotIds: List<String>? = null,
    val schemaVersion: Int = 0,
) {
    // Equality and hash only consider the project name and the walls.
    override fun equals(other: Any?): Boolean {
        // A reference to the same instance is equal without comparing its walls list.
        if (this === other) return true
        // Subclasses are impossible for a data class, so this type check alone keeps equality
        // symmetric.
        if (other !is ProjectData) return false
        // Two projects with the same name and walls compare equal even when logos, overrides,
        // inventory, Live Monitor data or any other field differ, so change detection or set and
        // map lookups keyed on this type ignore those fields. The generated copy() still carries
        // every field.
        return projectName == other.projectName && walls == other.walls
    }
    // Hashes the same two fields that equals compares, so equal values always share a hash code.
    // Adding a field to one without the other would break that contract for hash-based
    // collections.
    override fun hashCode(): Int = 31 * projectName.hashCode() + walls.hashCode()
}
