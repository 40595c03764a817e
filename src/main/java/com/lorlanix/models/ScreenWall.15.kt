/*
 * Describes one screen wall as a single mutable record. It holds the panel grid size, product and
 * processor choices, signal parameters, and variant-specific signal and power wiring options. It
 * also holds tile shape edits, group, Producer and canvas split layout, saved wiring states and
 * overlay placement. Every property has a default, so a freshly constructed wall and a decoded one
 * with missing keys both start from the same baseline. The one value kept out of persistence is
 * the computed group canvas crop, which has to be supplied again after decoding.
 */
package com.lorlanix.models

import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class ScreenWall(
    var id: UUID = UUID.randomUUID(),
    var name: String = "",
    var groupName: String = "",
    var widthPanels: Int = 0,
    var heightRows: Int = 0,
    var firstRowHalf: Boolean = false,
    var lastRowHalf: Boolean = false,
    var product: ProductType = ProductType.GRAPHITE,
    var processorType: ProcessorType = ProcessorType.BROMPTON_SX40,
    var processorGroupID: UUID? = null,
    var subgroupID: UUID? = null,       // user-placed into a specific subgroup
    var subgroupName: String = "",      // display name for the subgroup header
    var processorPoolID: UUID? = null,   // user-assigned processor pool
    // Signal parameters
    var frequency: Frequency = Frequency.HZ60,
    var bitDepth: BitDepth = BitDepth.BIT10,
    // Variant-specific settings.
    var portFormula: PortFormula = PortFormula.SIMPLEST,
    var heliosSwitchMode: HeliosSwitchMode = HeliosSwitchMode.TWO_POINT_FIVE_GBE,
    var heliosRedundancyMode: HeliosRedundancyMode = HeliosRedundancyMode.SEAMLESS_SWITCH,
    var ultraLowLatency: Boolean = false,
    var ullCabling: UllCabling = UllCabling.STACKED,
    var mxReceivingCard: MXReceivingCard = MXReceivingCard.STANDARD,
    var mxPortMode: MXPortMode = MXPortMode.TWENTY_PORT,
    var mxConnection: MXSignalConnection = MXSignalConnection.DIRECT,
    var mxCvtBox: MXCvtBox = MXCvtBox.CVT10,
    var mxFiber: MXFiberType = MXFiberType.SINGLE_MODE,
    var mxRedundancyMode: MXRedundancyMode = MXRedundancyMode.NONE,
    var mxCustomBackups: List<MXBackupPair> = emptyList(),
    var hChassis: HChassis = HChassis.H15,
    // Wiring routing: signal routing defaults to BL column-major; power
    // routing is independent (defaults to TL).
    var wiringRoutingMode: WiringRoutingMode = WiringRoutingMode.BL_COL_MAJOR,
    var powerWiringRoutingMode: WiringRoutingMode = WiringRoutingMode.TL_COL_MAJOR,
    var powerWattFormula: PowerWattFormula = PowerWattFormula.FULL_WHITE,
    var powerPortFormula: PortFormula = PortFormula.SIMPLEST,
    var powerYCableEnabled: Boolean = false,
    var roundedCorners: Boolean = false,
    var selectedSpecialFixtures: List<String> = emptyList(),
    var cornerTiles: Set<CornerPosition> = emptySet(),
    var triangleTiles: Set<TrianglePosition> = emptySet(),
    var bigTriangleTiles: Set<BigTrianglePosition> = emptySet(),
    var placedFixtures: List<PlacedFixture> = emptyList(),
    var disabledTiles: Set<TileCell> = emptySet(),
    var halfTiles: Set<HalfTile> = emptySet(),
    var hangGapMode: HangGapMode? = null,
    var curveAngles: List<Double> = emptyList(),
    // Custom product parameters
    var customSpec: CustomProduct? = null,
    // Catalog product assignment
    var catalogProductId: String? = null,
    // Per-wall adjustments to the catalog product spec
    var catalogSpecOverride: CustomProduct? = null,
    // Projector configuration
    var projectorSpec: ProjectorSpec? = null,
    // Redundancy options for the wiring generator.
    var redundancy: Boolean = true,
    var cdRedundancy: Boolean = true,
    var processorRedundancy: Boolean = false,
    // Panel brightness as percentage (100 = full). 0.0–100.0.
    var brightnessPercent: Double = 100.0,
    // Rigging method — whether panels are hung from the ceiling or anchored
    // to a floor/stage frame.
    var rigging: RiggingMethod = RiggingMethod.HANGING,
    var colorIndex: Int = 0,
    // When true, this wall renders as a left/right mirror pair.
    var groupMirrorMode: Boolean = false,
    // When true, this wall renders as one panel in a Unified Group of walls.
    var groupUnifiedMode: Boolean = false,
    // Only meaningful when groupUnifiedMode is true. When true, the wall is a
    // "power only" member of the Unified Group.
    var groupUnifiedPower: Boolean = false,
    // Grid coordinate within a Unified Group. (0, 0) is the top-left origin
    // shared by every member of the group.
    var groupPanelCol: Int = 0,
    var groupPanelRow: Int = 0,
    // Individual panel placement on the Producer canvas.
    var producerPanelCol: Int = 0,
    var producerPanelRow: Int = 0,
    // Set to true once this panel has been placed on the Producer canvas.
    var producerPositionInitialized: Boolean = false,
    // Previz orientation of the panel's image on the Producer canvas.
    var previzOrientation: PrevizOrientation = PrevizOrientation.UPRIGHT,
    // Canvas row within a group.
    var groupCanvasY: Int = 0,
    // Station processor canvas split column. Null means "not yet user-set".
    var canvasSplitCol: Int? = null,
    // Independent vertical station positions for each horizontal tier of stations.
    // When null, all stations share canvasSplitCol.
    var processorSplitCols: List<Int>? = null,
    // Which axis the station divider runs along; AUTO by default.
    var processorSplitAxis: ProcessorSplitAxis = ProcessorSplitAxis.AUTO,
    // Horizontal equivalent of processorSplitCols.
    var processorSplitRows: List<Int>? = null,
    // Canvas drawing offsets for this wall.
    var canvasSplitOffsetX: Int = 0,
    var canvasSplitOffsetY: Int = 0,
    // Group regions — when non-null, the wall's group connections and canvas
    // drawing rects are split horizontally at this panel column offset.
    var groupSplitPx: Int? = null,
    // Multi-way split variant of [groupSplitPx]. Cut positions in panel
    // columns, ascending. Empty / null means no split.
    var groupSplitPxList: List<Int>? = null,
    var canvasRemapContentMode: CanvasRemapContentMode = CanvasRemapContentMode.PHYSICAL_LAYOUT,
    // Number of horizontal bands (rows) to cut the canvas into.
    var canvasSplitRows: Int = 1,
    // Independent pixel gap inserted between consecutive horizontal bands.
    // Only meaningful when canvasSplitRows > 1.
    var canvasRowSpacingY: Int = 0,
    // Number of vertical bands (columns) to cut the canvas into.
    var canvasSplitCols: Int = 1,
    // Independent pixel gap inserted between consecutive vertical slices.
    // Only meaningful when canvasSplitCols > 1.
    var canvasColSpacingX: Int = 0,
    var canvasRemapSectionColors: Boolean = false,
    var canvasRemapShiftX: Int = 0,
    // Number of extra processors reserved on this wall. 0 = none added (default).
    var extraProcessors: Int = 0,
    var screenPowerStandard: PowerStandard? = null,
    var manualCanvasWidth: Int? = null,
    var manualCanvasHeight: Int? = null,
    // Pixel offset of the drawing within the manual canvas.
    var manualCanvasOffsetX: Int = 0,
    var manualCanvasOffsetY: Int = 0,
    // The last drawn manual canvas override, kept so it can be restored.
    var savedCanvasOverride: SavedCanvasOverride? = null,
    // Computed canvas layout for the displayed split group, or null.
    // Transient layout state — never persisted to JSON.
    @Transient
    val groupCanvasCrop: CanvasCrop? = null,
    // Saved wiring generator states.
    var signalWiring: SignalWiringData? = null,
    var powerWiring: PowerWiringData? = null,
    // Overlay offset + scale, as fractions of the current canvas.
    var pillOffsetFX: Double = 0.0,
    var pillOffsetFY: Double = 0.0,
    var logoOffsetFX: Double = 0.0,
    var logoOffsetFY: Double = 0.0,
    var smpteOffsetFX: Double = 0.0,
    var smpteOffsetFY: Double = 0.0,
    var pillScale: Double = 1.0,
    var logoScale: Double = 1.0,
    var smpteScale: Double = 1.0,
)
