/*
 * Holds every per-screen setting for one LED wall: its grid size, panel product, processor and
 * cabling options, wiring and power choices, shape edits, canvas split and remap state, and
 * overlay positions. Every property has a default, so an instance built with no arguments is a 4
 * by 3 grid of the default CoB product on ERCO Ultra at 60 Hz and 14-bit. The default portFormula
 * and powerPortFormula are built once from those same default values. Nothing in this class
 * recomputes them when processorType, frequency or bitDepth is changed later, so callers must keep
 * them in step.
 */
package com.lorlanix.models

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * As a data class, equals and hashCode cover every constructor property, including the mutable
 * lists and sets and the private groupCanvasCrop. Changing one of those collections changes the
 * hash, which breaks lookups for an instance held in a HashSet or used as a map key. copy() is
 * shallow, so a copy shares mxCustomBackups, placedFixtures, disabledTiles, halfTiles, curveAngles
 * and the split lists with its source. copy() keeps the same id, while two separate default-built
 * instances get different random ids and never compare equal. When deserializing, any missing
 * property falls back to its default.
 */
@Serializable
data class ScreenWall(
    // ── Basic info ──────────────────────────────────────────
    var id: UUID = UUID.randomUUID(),
    var name: String = "Screen",
    var groupName: String = "",         // e.g. "IMAG", "Confidence", "ISO"

    // ── Grid size ───────────────────────────────────────────
    var widthPanels: Int = 4,
    var heightRows: Int = 3,
    var firstRowHalf: Boolean = true,   // CoB staircase — first row positioned half a panel offset
    var lastRowHalf: Boolean = true,    // CoB staircase — last row positioned half a panel offset

    // ── Product base ────────────────────────────────────────
    var product: ProductType = ProductType.cob("0.9375", "Roe Carbon CB5", 540, 540),

    // ── Processor ───────────────────────────────────────────
    var processorType: ProcessorType = ProcessorType.ERCO_ULTRA,
    var processorGroupID: UUID? = null,  // legacy — use subgroupID
    var subgroupID: UUID? = null,       // replaces processorGroupID; stable FK to project.subgroups
    var subgroupName: String = "",        // legacy display cache — resolved by id at runtime
    var processorPoolID: UUID? = null,  // assigned ProcessorPool id (MX/vendor); null = not yet assigned
    var frequency: Frequency = Frequency.F60,
    var bitDepth: BitDepth = BitDepth.BIT_14,
    // portFormula.capacityLimit = builtInPorts when null, 16 for Carbon, null for Ultra,
    // 4× ports for Streams/Brompton/NovaStar/MX
    var portFormula: PortFormula = PortFormula.ercoForProcessor(
        ProcessorType.ERCO_ULTRA, "Roe Carbon CB5", Frequency.F60, BitDepth.BIT_14, 0),
    var heliosSwitchMode: HeliosSwitchMode = HeliosSwitchMode.NONE,  // Helios only: Switch vs Switch+Spare
    var heliosRedundancyMode: HeliosRedundancyMode = HeliosRedundancyMode.NONE,  // Helios only: Switch Redundant mode (None/Backup/Splitter)
    var ultraLowLatency: Boolean = false,   // ERCO only: UltraLowLatency mode (lower fps/bit depth caps, full ports)
    var ullCabling: UllCabling = UllCabling.QUAD,                   // ERCO + ultraLowLatency: cable topology (Redundant/Dual/Single → 1/2/4 cables)

    // MX950 receiving sub-card (UDP only) + optional cabling
    var mxReceivingCard: MXReceivingCard = MXReceivingCard.MX154,  // MX154 = 16 outputs, MX155 = 8 outputs
    var mxPortMode: MXPortMode = MXPortMode.EIGHT,          // Uses: 8 (default), 4 (2K)
    var mxConnection: MXSignalConnection = MXSignalConnection.UDP,   // UDP=8 outputs/card, HDMI=1, Fiber=1
    var mxCvtBox: MXCvtBox = MXCvtBox.NONE,                 // 12G-SDI→IP: CV9746CU=12p/US, CV9745CU=4p/EU
    var mxFiber: MXFiberType = MXFiberType.FIBER_1,          // Internal fiber adapters (HDMI/Fiber only)
    // Custom MX processor cabling — only used with Custom redundancy (per-processor backup assignment)
    var mxRedundancyMode: MXRedundancyMode = MXRedundancyMode.VIRTUAL,  // Virtual/Physical = preset; Custom = user assigns
    var mxCustomBackups: MutableList<MXBackupPair> = mutableListOf(),

    // ── Wiring ──────────────────────────────────────────────
    var hChassis: HChassis = HChassis.NONE,                // Direct H-Chassis assignment (blank = auto-calculate)
    var wiringRoutingMode: WiringRoutingMode = WiringRoutingMode.FOLLOW_REDUNDANCY,  // Directive for WiringCalculator
    var powerWiringRoutingMode: WiringRoutingMode = WiringRoutingMode.FOLLOW_REDUNDANCY,  // Separate routing mode for power cabling

    // ── Power ───────────────────────────────────────────────
    // powerPortFormula.capacityLimit = 1 per-cabinet for WATTAGE, null for AMPERAGE
    var powerWattFormula: PowerWattFormula = PowerWattFormula.NO_NODES,
    var powerPortFormula: PortFormula = PortFormula.wattage(
        Frequency.F60, BitDepth.BIT_14, 0, PowerWattFormula.NO_NODES.suffix),
    var powerYCableEnabled: Boolean = false,   // WATTAGE only: NYL-type Y-cable (US 120V, doubles cabinets per outlet)

    // ── Shape & special ─────────────────────────────────────
    var roundedCorners: Boolean = false,
    var selectedSpecialFixtures: MutableList<String> = mutableListOf(),  // e.g. ["Corner(s)", "Curve(s)"]
    var cornerTiles: Set<CornerPosition> = emptySet(),
    var triangleTiles: Set<TrianglePosition> = emptySet(),
    var bigTriangleTiles: Set<BigTrianglePosition> = emptySet(),
    var placedFixtures: MutableList<PlacedFixture> = mutableListOf(),
    var disabledTiles: MutableSet<TileCell> = mutableSetOf(),   // Cells explicitly hidden by Remove
    var halfTiles: MutableSet<HalfTile> = mutableSetOf(),       // Cells flipped into a diagonal half-panel
    var hangGapMode: HangGapMode? = null,                       // Hang-only: gap treatment (GAP/FILL/BLACKBOX/DELETE)
    var curveAngles: MutableList<Double> = mutableListOf(),     // Angle mode: one angle per joint

    // ── Custom LED product ──────────────────────────────────
    var customSpec: CustomProduct? = null,  // null = predefined product; non-null = drawn canvas shape

    // ── Catalog identity ────────────────────────────────────
    // When non-null, this panel was selected from the catalog. The Product
    // picker highlights it directly (no pitch+cabinet guessing required).
    // Cleared whenever the user normalizes/rebuilds the grid.
    var catalogProductId: String? = null,
    // When non-null, override the catalog-matched spec without changing the
    // user-visible product name. Used by absolute-pixel canvas sizing
    // (e.g. 33.333"×19.65" at 4.2mm honeycomb) where the catalog's width/height
    // (50" model) doesn't represent the actual panel.
    var catalogSpecOverride: CustomProduct? = null,

    // ── Custom projector product ────────────────────────────
    // When non-null: product is a projector (isProjection = true, panelSize = 0).
    // Drives ProjectionCost calculations and PrevizCanvas projector rendering.
    var projectorSpec: ProjectorSpec? = null,

    // ── Costing flags ───────────────────────────────────────
    var redundancy: Boolean = false,
    var cdRedundancy: Boolean = true,   // Counter-Data backups: auto-enabled with any processor redundancy
    var processorRedundancy: Boolean = false,
    var brightnessPercent: Double = 100.0,  // 30–100%, set by estimator based on viewing distance
    var rigging: RiggingMethod = RiggingMethod.FRAME,
    var colorIndex: Int = 0,            // product list position, used for auto-coloring

    // ── Estimate grouping ─────────────────────────────────────
    var groupMirrorMode: Boolean = true,
    var groupUnifiedMode: Boolean = false,   // Per-group override; true = 1 shared processor
    var groupUnifiedPower: Boolean = false,  // Per-group power grouping

    // ── Producer mode (previz only) ─────────────────────────
    var groupPanelCol: Int = 0,            // Manual column offset (fallback)
    var groupPanelRow: Int = 0,            // Manual row offset (fallback)
    var producerPanelCol: Int = 0,         // Drag-drop column position (relative to group center)
    var producerPanelRow: Int = 0,         // Drag-drop row position (relative to group center)
    var producerPositionInitialized: Boolean = false,
    var previzOrientation: PrevizOrientation = PrevizOrientation.FLAT,

    var groupCanvasY: Int = 0,          // Producer: wall Y position in shared canvas (pixels)
    // ── Canvas wall splitting (Producer mode) ────────────────────────────────
    // Flat single-galaxy split:
    var canvasSplitCol: Int? = null,          // Split after this many panel-columns (1-based index)
    // Sectioned multi-galaxy split (sliced clipart, gap/shift per galaxy):
    // processorSplitCols = list of panel-column positions where galaxy splits occur.
    //   e.g. [10] means [0..10) = G1, [10..N) = G2.  Empty → uses canvasSplitCol instead.
    var processorSplitCols: MutableList<Int>? = null,
    var processorSplitAxis: ProcessorSplitAxis = ProcessorSplitAxis.VERTICAL,
    // processorSplitRows — set by Vertical cohort split; splits are already per-row so no
    // conversion needed. Currently used to show split offset arrows (same as cols).
    var processorSplitRows: MutableList<Int>? = null,
    var canvasSplitOffsetX: Int = 0,         // Group 2 pixel offset in X (from drag)
    var canvasSplitOffsetY: Int = 0,         // Group 2 pixel offset in Y (from drag)
    var groupSplitPx: Int? = null,          // Pixel coordinate where split was made (from drag)
    var groupSplitPxList: MutableList<Int>? = null, // Extra axis-px split boundaries (processor 2 and beyond)
    // Canvas Remap — sectioned multi-box slicing of a flat clip:
    var canvasRemapContentMode: CanvasRemapContentMode = CanvasRemapContentMode.ORIGINAL,
    var canvasSplitRows: Int = 0,            // Vertical axis: equal row weights (0-500 → 1%-501%); 0 = off
    var canvasRowSpacingY: Int = 0,
    var canvasSplitCols: Int = 0,            // Horizontal axis: equal col weights; 0 = off
    var canvasColSpacingX: Int = 0,
    var canvasRemapSectionColors: Boolean = false,  // Section mode: uniform color fill vs preserve existing colors
    var canvasRemapShiftX: Int = 0,          // Section mode background image drag offset (full-canvas pixels)
    var extraProcessors: Int = 0,           // Raw extra-processor setting Vertical bump reads from instead of processorSplitRows

    var screenPowerStandard: PowerStandard? = null,

    // ── Per-screen manual canvas override ────────────────────────────────────
    // Null = compute automatically; non-null = use this exact size in the shared canvas.
    var manualCanvasWidth: Int? = null,
    var manualCanvasHeight: Int? = null,
    var manualCanvasOffsetX: Int = 0,
    var manualCanvasOffsetY: Int = 0,

    // Saved "before captured" canvasPlaced snapshots for Vertical/Horizontal units.
    // Restored when unit fires and returns to "before captured" after all units deactivate.
    var savedCanvasOverride: SavedCanvasOverride? = null,

    // ── Group canvas crop (Panels mode) ──────────────────────────────────────
    // Set by PanelGroupSystem when this screen is the group driver.
    // Replica screens in the same group use this instead of their own unit-4 partial cabinet.
    private val groupCanvasCrop: CanvasCrop? = null,

    // ── Cable link overrides ──────────────────────────────────────────────────
    // Set via right-click "Setup Link" on rendered cable lines in PrevizCanvas.
    // null = use auto-generated wiring / power setup.
    var signalWiring: SignalWiringData? = null,   // user-defined signal cable path
    var powerWiring: PowerWiringData? = null,     // user-defined power cable path

    // ── Screen overlay positions ─────────────────────────────────────────────
    // Screen-relative fractional coords (fX = x/pxW, fY = y/pxH).
    // Updated by drag in OmScreenEditorDialog.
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
