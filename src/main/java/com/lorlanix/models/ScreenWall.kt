package com.lorlanix.models

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Screen wall model.
 *
 * Represents a single screen wall in a group layout.
 */
@Serializable
data class ScreenWall(
    /** Layout fields */
    @Contextual val id: UUID,
    var name: String,
    var groupName: String,
    var widthPanels: Int,
    var heightRows: Int,
    var firstRowHalf: Boolean = false,
    var lastRowHalf: Boolean = false,

    /** Equipment */
    var product: ProductType,
    var processorType: ProcessorType,
    @Contextual var processorGroupID: UUID? = null,
    @Contextual var subgroupID: UUID? = null,
    var subgroupName: String = "",
    @Contextual var processorPoolID: UUID? = null,
    var frequency: Frequency,
    var bitDepth: BitDepth,
    var portFormula: PortFormula,
    var heliosSwitchMode: HeliosSwitchMode,
    var heliosRedundancyMode: HeliosRedundancyMode = HeliosRedundancyMode.HSX,

    /** Ultra Low Latency */
    var ultraLowLatency: Boolean = false,
    var ullCabling: UllCabling = UllCabling.DIRECT_TO_WALL,

    /** MX Receiving Card */
    var mxReceivingCard: MXReceivingCard,
    var mxPortMode: MXPortMode,
    var mxConnection: MXSignalConnection,
    var mxCvtBox: MXCvtBox,
    var mxFiber: MXFiberType,
    var mxRedundancyMode: MXRedundancyMode,
    var mxCustomBackups: MutableList<MXBackupPair> = mutableListOf(),

    /** H Chassis construction */
    var hChassis: HChassis = HChassis.H7_V3,
    var wiringRoutingMode: WiringRoutingMode = WiringRoutingMode.AUTO,
    var powerWiringRoutingMode: WiringRoutingMode = WiringRoutingMode.AUTO,
    var powerWattFormula: PowerWattFormula = PowerWattFormula.NONE,
    var powerPortFormula: PortFormula = PortFormula.QUAD_ELITE,
    var powerYCableEnabled: Boolean = false,

    /** Special shapes */
    var roundedCorners: Boolean = false,
    /** Selected special fixtures; empty = none. */
    var selectedSpecialFixtures: MutableList<String> = mutableListOf(),
    /** Corner positions cut from the wall. */
    var cornerTiles: Set<CornerPosition> = mutableSetOf(),
    /** Per-tile triangle cuts. */
    var triangleTiles: Set<TrianglePosition> = mutableSetOf(),
    /** Big-scale triangle cuts. */
    var bigTriangleTiles: Set<BigTrianglePosition> = mutableSetOf(),
    /** Special fixtures placed in the group composition grid. Empty = none. */
    var placedFixtures: MutableList<PlacedFixture> = mutableListOf(),

    /** Wall-grid holes: each entry is a disabled `TileCell`. */
    var disabledTiles: MutableSet<TileCell> = mutableSetOf(),

    /** Cells that hold half-size panels. */
    var halfTiles: MutableSet<HalfTile> = mutableSetOf(),

    /** Hang gap mode. Default null = unset. */
    var hangGapMode: HangGapMode? = null,
    /** Per-column curve angles. Empty = flat. */
    var curveAngles: MutableList<Double> = mutableListOf(),

    /** Custom product */
    var customSpec: CustomProduct? = null,
    /** Catalog product the custom spec comes from; null = bespoke. */
    var catalogProductId: String? = null,
    /** User override of the catalog spec; null = no override. */
    var catalogSpecOverride: CustomProduct? = null,
    /** Projector mode; null = off. */
    var projectorSpec: ProjectorSpec? = null,

    /** Redundancy */
    var redundancy: Boolean = false,
    var cdRedundancy: Boolean = false,
    var processorRedundancy: Boolean = false,
    var brightnessPercent: Double = 0.0,

    /** Rigging */
    var rigging: RiggingMethod = RiggingMethod.HANGING,

    /** Per-group palette index. */
    var colorIndex: Int = 0,

    /** Group mirror mode: when enabled, the group is drawn mirrored. */
    var groupMirrorMode: Boolean = false,
    /** Per-group unified mode toggle */
    var groupUnifiedMode: Boolean = false,
    /** Unified group power mode. */
    var groupUnifiedPower: Boolean = false,
    /** Group composer position (panel column/row). */
    var groupPanelCol: Int = 6,
    var groupPanelRow: Int = 15,
    var producerPanelCol: Int = 6,
    var producerPanelRow: Int = 15,
    var producerPositionInitialized: Boolean = false,
    /** Planner previz orientation. */
    var previzOrientation: PrevizOrientation = PrevizOrientation(90.0, false),
    /** Group composer canvas Y. */
    var groupCanvasY: Int = 0,
    /** Group composer canvas split column. Null = off. */
    var canvasSplitCol: Int? = null,

    /** Planned processor split: per-band processor panel-group counts. Null = no split. */
    var processorSplitCols: MutableList<Int>? = null,
    /** Which axis [processorSplitCols] cuts. */
    var processorSplitAxis: ProcessorSplitAxis = ProcessorSplitAxis.HORIZONTAL,
    /** Vertical-split companion to [processorSplitCols]. */
    var processorSplitRows: MutableList<Int>? = null,
    /** Canvas split offsets. */
    var canvasSplitOffsetX: Int = 0,
    var canvasSplitOffsetY: Int = 0,
    /** Group-composer spacer gap in px; the list holds the per-boundary extras. */
    var groupSplitPx: Int? = null,
    var groupSplitPxList: MutableList<Int>? = null,

    // Canvas splitter + remap
    /** Canvas remap content mode. */
    var canvasRemapContentMode: CanvasRemapContentMode = CanvasRemapContentMode.EASE_EDGES,
    /** Remap framing rows/cols and their spacing. */
    var canvasSplitRows: Int = 0,
    var canvasRowSpacingY: Int = 0,
    var canvasSplitCols: Int = 0,
    var canvasColSpacingX: Int = 0,
    /** When true each side lights in its own section hue; off = source art. */
    var canvasRemapSectionColors: Boolean = false,
    /** Horizontal remap frame shift. */
    var canvasRemapShiftX: Int = 0,

    // MARK: - Processors
    var extraProcessors: Int = 0,
    /** Screen power-up standard. Null = unset. */
    var screenPowerStandard: PowerStandard? = null,

    // MARK: - Manual Canvas Override (Advanced — only set when user has deliberately
    //          overridden the auto-calculated canvas size)
    var manualCanvasWidth: Int? = null,
    var manualCanvasHeight: Int? = null,
    /** Canvas position offset. */
    var manualCanvasOffsetX: Int = 0,
    var manualCanvasOffsetY: Int = 0,
    /** Content-anchor override for this wall's image. Null = the calculated default. */
    var savedCanvasOverride: SavedCanvasOverride? = null,
    /** Group canvas crop; not serialized. */
    @Transient
    private val groupCanvasCrop: CanvasCrop? = null,

    // MARK: - Signal + Power wiring overrides (Port Remap Table)
    //         null = use auto-generated defaults; non-null = user has overridden
    var signalWiring: SignalWiringData? = null,
    var powerWiring: PowerWiringData? = null,

    // MARK: - Gold handle offsets
    var pillOffsetFX: Double = 0.0,
    var pillOffsetFY: Double = 0.0,
    var logoOffsetFX: Double = 0.0,
    var logoOffsetFY: Double = 0.0,
    var smpteOffsetFX: Double = 0.0,
    var smpteOffsetFY: Double = 0.0,

    // MARK: - Gold handle scales
    var pillScale: Double = 1.0,
    var logoScale: Double = 1.0,
    var smpteScale: Double = 1.0,
)
