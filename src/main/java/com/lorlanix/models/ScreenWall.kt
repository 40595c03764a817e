/*
 * Describes one screen wall as a single mutable record. It holds the panel grid size, product and
 * processor choices, signal parameters, and variant-specific signal and power wiring options. It
 * also holds tile shape edits, group, Producer and canvas split layout, saved wiring states and
 * overlay placement. Every property has a default, so a freshly constructed wall and a decoded one
 * with missing keys both start from the same baseline. The one value kept out of persistence is
 * the computed group canvas crop, which has to be supplied again after decoding.
 */
package com.lorlanix.models

import com.lorlanix.routing.CurveGeometry
import com.lorlanix.routing.curveGeometry
import com.lorlanix.routing.curveGeometryIntra
import java.util.UUID
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Screen wall model.
 *
 * Represents a single screen wall in a group layout.
 */
@Serializable
data class ScreenWall(
    @Serializable(with = UuidSerializer::class)
    var id: UUID = UUID.randomUUID(),
    var name: String = "",
    var groupName: String = "",
    var widthPanels: Int = 0,              // horizontal panel count
    var heightRows: Int = 0,              // vertical rows of panels
    var firstRowHalf: Boolean = false,     // true = top row is half-height
    var lastRowHalf: Boolean = false,      // true = bottom row is half-height
    var product: ProductType = ProductType.GRAPHITE,
    var processorType: ProcessorType = ProcessorType.BROMPTON_SX40,
    // Group this wall belongs to; null = ungrouped
    @Serializable(with = UuidSerializer::class)
    var processorGroupID: UUID? = null,
    @Serializable(with = UuidSerializer::class)
    var subgroupID: UUID? = null,       // user-placed into a specific subgroup
    var subgroupName: String = "",      // display name for the subgroup header
    /** Processor pool this wall draws from; null = none. */
    @Serializable(with = UuidSerializer::class)
    var processorPoolID: UUID? = null,   // user-assigned processor pool
    // Signal parameters
    var frequency: Frequency = Frequency.HZ60,
    var bitDepth: BitDepth = BitDepth.BIT10,
    // Variant-specific settings.
    var portFormula: PortFormula = PortFormula.SIMPLEST,
    var heliosSwitchMode: HeliosSwitchMode = HeliosSwitchMode.TWO_POINT_FIVE_GBE,
    var heliosRedundancyMode: HeliosRedundancyMode = HeliosRedundancyMode.SEAMLESS_SWITCH,
    /** True when this wall uses ultra-low latency mode. */
    var ultraLowLatency: Boolean = false,
    /** Cabling layout used in ultra-low latency mode. */
    var ullCabling: UllCabling = UllCabling.STACKED,

    // MX processor design
    var mxReceivingCard: MXReceivingCard = MXReceivingCard.STANDARD,
    var mxPortMode: MXPortMode = MXPortMode.TWENTY_PORT,
    var mxConnection: MXSignalConnection = MXSignalConnection.DIRECT,
    var mxCvtBox: MXCvtBox = MXCvtBox.CVT10,
    var mxFiber: MXFiberType = MXFiberType.SINGLE_MODE,
    var mxRedundancyMode: MXRedundancyMode = MXRedundancyMode.NONE,
    /** Custom MX backup pairs. */
    var mxCustomBackups: List<MXBackupPair> = emptyList(),

    // H processor design
    var hChassis: HChassis = HChassis.H15,

    // Cabling design
    // Wiring routing: signal routing defaults to BL column-major; power
    // routing is independent (defaults to TL).
    var wiringRoutingMode: WiringRoutingMode = WiringRoutingMode.BL_COL_MAJOR,
    var powerWiringRoutingMode: WiringRoutingMode = WiringRoutingMode.TL_COL_MAJOR,

    // Power system design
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
) {

    /*
     * Serializable model of one screen wall, holding its grid size, half-row flags, product, power and
     * signal settings, redundancy, canvas and processor splits, and overlay offsets and scales, all as
     * mutable properties with defaults. The derived members below read only the grid size, the
     * half-row flags and the product. They work out the fractional panel height, whether a half row
     * really exists, a whole-row copy of the wall, and whether top and bottom fixtures overlap.
     * groupCanvasCrop is @Transient, so it is left out when serializing and falls back to null on
     * decode.
     */

    /** Half first/last rows each count as half a panel. */
    val heightPanels: Double get()
     = heightRows.toDouble() - (if (firstRowHalf) 0.5 else 0.0) - (if (lastRowHalf) 0.5 else 0.0)


    // A half flag on a wall with zero rows counts as no half row, unlike heightPanels, which
    // subtracts the raw flags.
    val hasFirstHalfRow get() = firstRowHalf && heightRows > 0

    val hasLastHalfRow get() = lastRowHalf && heightRows > 0

    /**
     * Copy of this screen with each set half-row flag turned OFF and the total
     * height rounded down to a whole row. If the wall has no half rows, this
     * returns the receiver unchanged.
     */
    fun withHeightRoundedDown(): ScreenWall {
    // Returning the receiver itself means changes to the result also change this wall.
    if (!firstRowHalf && !lastRowHalf) return this
    // Must run before the flags are cleared, because heightPanels reads them. For example, 3 rows
    // with firstRowHalf gives 2.5, which truncates to 2, and 4 rows with both flags gives 3.0, so
    // 3. With 0 rows and both flags the height is -1.0, and coerceAtLeast brings the result up to
    // 0.
    val whole = heightPanels.toInt().coerceAtLeast(0)
         // Each copy clears only the flag that was set, and the last copy sets the rounded height,
         // so every other property carries over from the receiver.
         var out = this
         if (firstRowHalf) out = out.copy(firstRowHalf = false)
         if (lastRowHalf)  out = out.copy(lastRowHalf  = false)
         return out.copy(heightRows = whole)
    }

    /**
     * True for a wall of at most one row that is a Graphite half panel
     * or has a half first/last row.
     */
    val fixtureTopAndBottomCollide: Boolean get() = heightRows <= 1
  && (product == ProductType.GRAPHITE_HALF || hasFirstHalfRow || hasLastHalfRow)


    /*
     * Models one display wall, a grid of panels or projectors, and derives its pixel size, physical
     * size, power, weight, brightness and curve limits from the chosen product type. Most properties
     * are getters that switch on product: CUSTOM reads customSpec, PROJECTOR reads projectorSpec or
     * gives zeros, and other types read the enum, with catalogSpecOverride replacing some values.
     * Nothing is cached, so every read reflects the current fields. Fixture blocking, split-row
     * mapping and corner-width limits are worked out from the tile sets, the grid size and the curve
     * detents.
     */

    // Fixture keys ("tl", "tr", "bl", "br") that can't be picked because the spot is taken or switched off.
    fun fixtureDisabledKeys(halfTileGroup: Boolean): Set<String> {
        // A key lands here when another fixture already holds its spot, or when the corner tile
        // under it is switched off.
        val result = mutableSetOf<String>()
        val fullTileActive = bigTriangleTiles.map { it.rawValue }.toSet()
        val allActive = (cornerTiles.map { it.rawValue } + triangleTiles.map { it.rawValue }).toSet() +
            fullTileActive
        // With a single row, top and bottom fixtures share the same tiles.
        if (heightRows <= 1) {
            // Both the ownership-by-full-tile set and the combined set of active keys are handed
            // on, and each vertical pair is checked in both directions.
            val roomForTwo = halfTileGroup && !fixtureTopAndBottomCollide
            blockIfOccupied(fullTileActive, roomForTwo, allActive, result, "bl", "tl")
            blockIfOccupied(fullTileActive, roomForTwo, allActive, result, "tl", "bl")
            blockIfOccupied(fullTileActive, roomForTwo, allActive, result, "br", "tr")
            blockIfOccupied(fullTileActive, roomForTwo, allActive, result, "tr", "br")
        }
        // With a single column, left and right fixtures share the same tiles.
        if (widthPanels <= 1) {
            // A taken key blocks its horizontal partner, so "tl" taken blocks "tr".
            if (allActive.contains("tl")) result.add("tr")
            if (allActive.contains("tr")) result.add("tl")
            if (allActive.contains("bl")) result.add("br")
            if (allActive.contains("br")) result.add("bl")
        }
        if (tileSwitchedOff(0, 0)) result.add("tl")
        if (tileSwitchedOff(widthPanels - 1, 0)) result.add("tr")
        if (tileSwitchedOff(0, heightRows - 1)) result.add("bl")
        if (tileSwitchedOff(widthPanels - 1, heightRows - 1)) result.add("br")
        return result
    }

    // Blocks [key] when its partner's spot is taken, unless the shared tile has room for two and
    // the partner does not own the full tile.
    private fun blockIfOccupied(
        fullTileActive: Set<String>, roomForTwo: Boolean, allActive: Set<String>,
        result: MutableSet<String>, key: String, partner: String,
    ) {
        if (partner in allActive && (!roomForTwo || partner in fullTileActive)) result.add(key)
    }

    // Logical rows plus the extra visual rows that tile splits add in this column.
    fun visualRowCount(col: Int): Int = heightRows + splitRowsOf(col).size

    /**
     * The && short-circuits, so visualRowTile is consulted only when splits exist.
     */
    fun isCompanionRow(visualRow: Int, col: Int): Boolean =
        hasTileSplits && visualRowTile(visualRow, col).second

    // Logical row behind a visual row; null for a split's companion row.
    fun logicalRow(visualRow: Int, col: Int): Int? {
        // Without splits, visual rows and logical rows are the same numbers.
        if (!hasTileSplits) return visualRow
        val (row, companion) = visualRowTile(visualRow, col)
        return if (companion) null else row
    }

    /**
     * True for a half row, or for a cell in tileSplitMap; the map is checked only when splits
     * exist.
     */
    fun isHalfHeightPanel(row: Int, col: Int): Boolean =
        isHalfRowTile(row) || hasTileSplits && tileSplitMap.containsKey(TileCell(col, row))

    val isProjector: Boolean get() = product == ProductType.PROJECTOR


    val isSingleRasterGroup: Boolean get() = groupMirrorMode || groupUnifiedMode

    val isProcessorGroup: Boolean get() = processorGroupID != null

    /**
     * Both need product CUSTOM and are told apart only by whether catalogProductId is set.
     */
    val isOfficialCatalogProduct: Boolean get() = product == ProductType.CUSTOM && catalogProductId != null
    val isUserCustomProduct: Boolean get() = product == ProductType.CUSTOM && catalogProductId == null

    // Projectors: share of the summed width left after the horizontal blend overlaps.
    // Ignored (1.0) for panel products.
    val effectivePanelWidthRatio: Double get() {
        if (!isProjector) return 1.0
        val spec = projectorSpec ?: ProjectorSpec()
        val resW = spec.resolution.pixelsWide.toDouble()
        if (resW <= 0) return 1.0
        val n = widthPanels.toDouble()
        // Example: 3 projectors at 1920 px wide with a 240 px overlap give (5760 - 480) / 5760,
        // about 0.917.
        return (n * resW - (n - 1) * spec.effectiveBlendOverlapPx) / (n * resW)
    }

    // (Projector stacking) Vertical counterpart, with its OWN overlap. 1.0 (extent unaffected) for
    // panel products and for the single-row case (no vertical seam exists there anyway).
    val effectivePanelHeightRatio: Double get() {
        if (!isProjector || heightRows <= 1) return 1.0
        val spec = projectorSpec ?: ProjectorSpec()
        val resH = spec.resolution.pixelsTall.toDouble()
        if (resH <= 0) return 1.0
        val n = heightRows.toDouble()
        return (n * resH - (n - 1) * spec.effectiveBlendOverlapVerticalPx) / (n * resH)
    }

    // Pixel dims + aspect; projectors use their resolution.
    val pixelsWide: Int get() = when (product) {
        // Any product value that is missing falls back to the fixed default in this branch.
        ProductType.CUSTOM -> customSpec?.pixelsWide ?: 192
        ProductType.PROJECTOR -> projectorSpec?.resolution?.pixelsWide ?: 1920
        else -> product.pixelsWide
    }
    val pixelsTall: Int get() = when (product) {
        ProductType.CUSTOM -> customSpec?.pixelsTall ?: 192
        ProductType.PROJECTOR -> projectorSpec?.resolution?.pixelsTall ?: 1080
        else -> product.pixelsTall
    }
    val panelAspect: Double get() = when (product) {
        ProductType.CUSTOM -> customSpec?.panelAspect ?: 1.0
        ProductType.PROJECTOR -> {
            val spec = projectorSpec ?: ProjectorSpec()
            val w = spec.resolution.pixelsWide.toDouble()
            val h = spec.resolution.pixelsTall.toDouble()
            // The ratio is height over width, so 1920 x 1080 gives 0.5625; a zero width gives 1.0.
            if (w > 0) h / w else 1.0
        }
        else -> product.panelAspect
    }

    // Group pixel offset expressed in panels.
    val editorPanelCol: Int get() = (groupPanelCol.toDouble() / max(1, pixelsWide)).roundToInt()
    val editorPanelRow: Int get() = (groupPanelRow.toDouble() / max(1, pixelsTall)).roundToInt()
    val editorPanelColF: Double get() = groupPanelCol.toDouble() / max(1, pixelsWide)
    val editorPanelRowF: Double get() = groupPanelRow.toDouble() / max(1, pixelsTall)

    // physical panel dims
    val panelWidthMM: Double get() = when (product) {
        ProductType.CUSTOM -> customSpec?.panelWidthMM ?: 500.0
        ProductType.PROJECTOR -> 0.0
        else -> product.panelWidthMM
    }
    val panelHeightMM: Double get() = when (product) {
        ProductType.CUSTOM -> customSpec?.panelHeightMM ?: 500.0
        ProductType.PROJECTOR -> 0.0
        else -> product.panelHeightMM
    }
    /**
     * 304.8 mm make one foot.
     */
    val panelWidthFt: Double get() = panelWidthMM / 304.8
    val panelHeightFt: Double get() = panelHeightMM / 304.8
    val panelWidthM: Double get() = panelWidthMM / 1000.0
    val panelHeightM: Double get() = panelHeightMM / 1000.0

    // power + weight + nit specs
    val wattsPerPanel: Double get() = when (product) {
        ProductType.CUSTOM -> customSpec?.wattsPerPanel ?: 0.0
        ProductType.PROJECTOR -> 0.0
        else -> catalogSpecOverride?.wattsPerPanel ?: product.wattsPerPanel
    }

    val weightPerFullTile: Double get() = when (product) {
        ProductType.CUSTOM -> customSpec?.weightLbs ?: 0.0
        ProductType.PROJECTOR -> 0.0
        else -> catalogSpecOverride?.weightLbs ?: product.weightPerFullTile
    }
    /**
     * Reads only the product's own value; catalogSpecOverride is never consulted for half tiles.
     */
    val weightPerHalfTile: Double get() = if (product == ProductType.CUSTOM || product == ProductType.PROJECTOR) 0.0 else product.weightPerHalfTile

    val maxNits: Int get() = when (product) {
        ProductType.CUSTOM -> customSpec?.maxNits ?: 0
        ProductType.PROJECTOR -> 0
        else -> catalogSpecOverride?.maxNits?.takeIf { it > 0 } ?: product.maxNits
    }

    val curveModeResolved: CurveMode get() = when (product) {
        ProductType.CUSTOM -> customSpec?.curveMode ?: CurveMode.NONE
        ProductType.PROJECTOR -> CurveMode.NONE
        else -> catalogSpecOverride?.curveMode ?: CurveMode.NONE
    }
    val curveDetentsResolved: List<Double> get() = when (product) {
        ProductType.CUSTOM -> customSpec?.curveDetents ?: emptyList()
        ProductType.PROJECTOR -> emptyList()
        else -> catalogSpecOverride?.curveDetents ?: emptyList()
    }
    val supportsCurve: Boolean
        get() = !isEmpty && !isProjector &&
            curveModeResolved != CurveMode.NONE && curveDetentsResolved.isNotEmpty()
    val curveSegmentCount: Int get() = curveModeResolved.segmentCount(widthPanels)
    /**
     * The 1e-6 tolerance treats tiny floating-point leftovers as flat.
     */
    val isCurved: Boolean get() = curveAngles.any { abs(it) > 1e-6 }

    // Number of cabinets in one column set of a custom product; 0 otherwise.
    private val cabinetSetSize: Int get() = if (product == ProductType.CUSTOM)
        customSpec?.columnCabinetNames?.size ?: 0 else 0

    // (Curved product, segmented corner) Inter-panel products with fixed, non-zero hinge angles may
    // express only a limited number of corners: ⌊360/|hinge|⌋, at least 1. Other products return null.
    val hasFixedCabinetAngles: Boolean get() =
        cabinetSetSize >= 2 && curveModeResolved == CurveMode.INTER_PANEL &&
            curveDetentsResolved.let {
                it.isNotEmpty() && it.none { angle -> abs(angle) < 1e-9 }
            }

    val maxFixedCorners: Int? get() {
        if (!hasFixedCabinetAngles) return null
        val hinge = abs(curveDetentsResolved.first())
        // Only the first detent sets the hinge. The 1e-9 nudge keeps 360/120 from flooring to 2,
        // so it gives 3. 90 degrees gives 4, and 400 degrees floors to 0, which is lifted to 1.
        return if (hinge > 1e-9) max(floor(360.0 / hinge + 1e-9).toInt(), 1) else null
    }
    fun cornerWidthWarning(requestedWidth: Int): String? {
        val corners = maxFixedCorners ?: return null
        // Example: 4 corners with a 2-cabinet set allow 8 columns, so a request for 10 returns the
        // warning and 8 or fewer returns null.
        val maxWidth = corners * cabinetSetSize
        if (requestedWidth <= maxWidth) return null
        return "A corner screen holds at most $corners corners ($maxWidth columns = a closed cube), so width was set to $maxWidth. Build larger shapes from separate screens."
    }


    /*
     * Models one display wall of LED panels or projectors, sized in panels across and rows down, and
     * derives labels, tile counts, pixel resolution, per-panel power and the canvas window from it.
     * Almost everything is a computed property that is re-evaluated on each read from the mutable
     * constructor fields, so changing a field changes every derived value. Canvas visibility runs
     * through isColumnWithinCanvas and isVisualRowWithinCanvas, which use groupCanvasCrop ahead of the
     * manual size and offset fields. totalPixels and canvasWidthPanels count only the cells those two
     * checks accept. Projector walls take their own path, which subtracts blend overlap between
     * neighbours.
     */
    /**
     * Rounds [widthPanels] up to the next multiple of the cabinet set size, capped at
     * [maxFixedCorners] sets. With fixed cabinet angles, the seams inside a set get the
     * first detent angle and the seams between sets get 0°.
     */
    fun withWholeCabinetSets(): ScreenWall {
        // Worked case: set 3 and widthPanels 7 give candidate ((7+2)/3)*3 = 9. If maxFixedCorners
        // is 2, the cap is 6, so the cap can also shrink the wall below its current width.
        val set = cabinetSetSize
        // A set size below 2, or a width of zero or less, leaves the wall unchanged and returns
        // the same instance.
        if (set < 2 || widthPanels <= 0) return this
        val maxFixed = maxFixedCorners
        // A null maxFixedCorners means no cap.
        val maxWidthPanels = maxFixed?.let { it * set } ?: Int.MAX_VALUE
        val candidate = (((widthPanels + set - 1) / set) * set).coerceAtMost(maxWidthPanels)
        val resized = if (candidate != widthPanels) copy(widthPanels = candidate) else this
        if (!resized.hasFixedCabinetAngles) return resized
        val hinge = resized.curveDetentsResolved.first()
        // There is one angle per seam, so candidate - 1 entries. With set 3 and 6 panels, indices
        // 0..4 give [hinge, hinge, 0, hinge, hinge], because only index 2 has (index+1) divisible
        // by 3.
        val base = (0 until candidate - 1).map { index ->
            if ((index + 1) % set != 0) hinge else 0.0
        }
        // Returns the existing instance when the angles already match, so callers can compare by
        // identity to detect a change.
        return if (base != resized.curveAngles) resized.copy(curveAngles = base) else resized
    }

    /** Geometric description of [curveAngles] at the current panel width.
     *  INTRA_PANEL walls go through [curveGeometryIntra], all others through
     *  [curveGeometry].
     */
    val curveGeometry: CurveGeometry?
        get() = when {
            // Flat walls have no geometry, whatever curveAngles holds.
            !isCurved -> null
            curveModeResolved == CurveMode.INTRA_PANEL -> curveGeometryIntra(
                panelWidthMM = panelWidthMM,
                edges = curveAngles,
            )
            else -> curveGeometry(
                panelWidthMM = panelWidthMM,
                angles = curveAngles,
            )
        }

    val productShortName: String
        get() = when (product) {
            ProductType.CUSTOM -> customSpec?.shortDisplayName ?: "Custom"
            ProductType.PROJECTOR -> {
                val resolution = projectorSpec?.resolution?.shortName ?: "HD"
                // A null projectorSpec makes the comparison false, so the label falls back to
                // "Proj".
                val kind = if (projectorSpec?.displayType == DisplayType.TV_MONITOR) "TV" else "Proj"
                "$resolution $kind"
            }
            else -> product.shortName
        }

    val productDisplayName: String
        get() = when (product) {
            ProductType.CUSTOM -> customSpec?.displayName ?: "Custom Product"
            ProductType.PROJECTOR -> "Projector (${projectorSpec?.resolution?.rawValue ?: "HD (1920×1080)"})"
            else -> product.rawValue
        }

    val productPixelDescription: String
        get() = when (product) {
            ProductType.CUSTOM -> customSpec?.pixelDescription ?: ""
            ProductType.PROJECTOR -> {
                // A missing spec is replaced by a default ProjectorSpec, so the description always
                // carries numbers.
                val spec = projectorSpec ?: ProjectorSpec()
                "${spec.resolution.pixelsWide}×${spec.resolution.pixelsTall}px/projector"
            }
            else -> product.pixelDescription
        }

    fun productSizeString(useMetric: Boolean): String = when (product) {
        ProductType.CUSTOM -> customSpec?.sizeString(useMetric) ?: "Custom"
        ProductType.PROJECTOR -> projectorSpec?.resolution?.rawValue ?: "HD (1920×1080)"
        else -> product.panelSizeString(useMetric)
    }

    // Only Graphite products support corner tiles.
    val supportsCornerTiles: Boolean get() = product == ProductType.GRAPHITE || product == ProductType.GRAPHITE_HALF
    /**
     * The stored set is kept when the product or size changes but is ignored here, so switching
     * back to a supporting product restores the earlier tiles.
     */
    val activeCornerTiles: Set<CornerPosition>
        get() = if (supportsCornerTiles && !isEmpty) cornerTiles else emptySet()

    // Only Graphite products support triangle tiles.
    val supportsTriangleTiles: Boolean get() = product == ProductType.GRAPHITE || product == ProductType.GRAPHITE_HALF
    val activeTriangleTiles: Set<TrianglePosition>
        get() = if (supportsTriangleTiles && !isEmpty) triangleTiles else emptySet()
    val supportsBigTriangleTiles: Boolean get() = product == ProductType.GRAPHITE || product == ProductType.GRAPHITE_HALF
    val activeBigTriangleTiles: Set<BigTrianglePosition>
        get() = if (supportsBigTriangleTiles && !isEmpty) bigTriangleTiles else emptySet()

    // Panel count

    val isEmpty: Boolean get() = widthPanels == 0 || heightRows == 0

    /** Number of half-height rows present (0, single edge, or both). */
    val halfRowCount: Int get() = (if (hasFirstHalfRow) 1 else 0) + (if (hasLastHalfRow) 1 else 0)

    /**
     * maxOf keeps this at zero when half rows outnumber rows. For example, heightRows 1 with both
     * half rows gives 0, not -1.
     */
    val fullRows: Int get() = maxOf(0, heightRows - halfRowCount)
    val hasHalfRow: Boolean get() = halfRowCount > 0

    /**
     * Corner removals and single half tiles are taken off the full grid. Example: width 6,
     * fullRows 2, fullCorners 0 and 2 singles give 12 - 2 = 10.
     */
    val fullTileCount: Int get() {
        val (fullCorners, _) = removedTileCounts
        val fullSingles = singleHalfTileCount
        return widthPanels * fullRows - fullCorners - fullSingles
    }

    val halfTileCount: Int get() {
        if (!supportsHalfPanel) return 0
        val (_, halfCorners) = removedTileCounts
        val halfSingles = singleHalfTileCount
        // Single half tiles are added here after being subtracted from fullTileCount, which moves
        // them between the counts. With width 6, one half row and 2 singles this gives 8, so
        // totalPanelCount is 10 + 8 = 18 = 6 × 3 when half panels are supported.
        return widthPanels * halfRowCount - halfCorners + halfSingles
    }

    val totalPanelCount: Int get() = fullTileCount + halfTileCount

    /** Spec that describes the half-height variant: the custom spec, else the
     *  catalog override. */
    private val halfSourceSpec: CustomProduct?
        get() = customSpec ?: catalogSpecOverride

    /** Half-height is supported when the selected product has a half-height
     *  variant or the resolved spec describes one. */
    val supportsHalfPanel: Boolean
        get() = product.halfHeightProduct != null || halfSourceSpec?.supportsHalfPanel == true

    /** Half-panel power draw, or null when neither the half-height product nor
     *  the resolved spec supplies a positive value. */
    private val halfTileWatts: Double?
        get() {
            // A value from the half-height product is returned as-is. A value from the spec is
            // used only if it is positive.
            product.halfHeightProduct?.wattsPerPanel?.let { return it }
            halfSourceSpec?.halfWattsPerPanel?.takeIf { it > 0.0 }
                ?.let { return it }
            return null
        }

    /** Half-panel weight, or null when neither the half-height product nor
     *  the resolved spec supplies a positive value. */
    private val halfTileWeightLbs: Double?
        get() {
            // The half-height product's weightPerFullTile is taken as the half-tile weight.
            product.halfHeightProduct?.weightPerFullTile?.let { return it }
            halfSourceSpec?.halfWeightLbs?.takeIf { it > 0.0 }
                ?.let { return it }
            return null
        }

    // Resolution

    val pixelWidth: Int get() = if (isEmpty) 0 else {
        if (product == ProductType.PROJECTOR) {
            val spec = projectorSpec ?: ProjectorSpec()
            // Adjacent projectors share overlap pixels. Example: three 1920-wide units with a 200
            // px overlap give 5760 - 2×200 = 5360.
            widthPanels * spec.resolution.pixelsWide - maxOf(0, widthPanels-1) * spec.effectiveBlendOverlapPx
        } else {
            widthPanels * pixelsWide
        }
    }

    val pixelHeight: Int get() {
        if (product == ProductType.PROJECTOR) {
            // Checked here because the projector formula would go negative at zero rows. The LED
            // branch below needs no check, since its row counts are never negative.
            if (heightRows <= 0) return 0
            val spec = projectorSpec ?: ProjectorSpec()
            return heightRows * spec.resolution.pixelsTall - maxOf(0, heightRows - 1) * spec.effectiveBlendOverlapVerticalPx
        }
        // Half rows use integer division. Example: pixelsTall 360, 2 full rows and 1 half row give
        // 720 + 180 = 900.
        return fullRows * pixelsTall + halfRowCount * (pixelsTall / 2)
    }

    val totalPixels: Int get() { return if (isEmpty) 0 else {
        // return exits the getter directly, so projector walls skip the per-cell canvas filter.
        if (product == ProductType.PROJECTOR) return pixelWidth * pixelHeight
        // Only panels inside the canvas contribute. Row visibility is checked
        // per column because row heights can differ from tile to tile.
        val fullPx = pixelsWide * pixelsTall
        // Odd panel heights lose one pixel per half tile through integer division.
        val halfPx = pixelsWide * (pixelsTall / 2)
        var sum = 0
        for (col in 0 until widthPanels) {
            // A column outside the canvas is skipped whole, so none of its row tests run.
            if (!isColumnWithinCanvas(col)) continue
            for (vr in 0 until heightRows) {
                if (isVisualRowWithinCanvas(vr, col)) {
                    sum += if (isHalfHeightPanel(vr, col)) halfPx else fullPx
                }
            }
        }
        sum
    } }

    /**
     * An empty wall gives an empty string rather than "0×0".
     */
    val resolution: String get() = if (isEmpty) "" else "${pixelWidth}×${pixelHeight}"

    /**
     * Whether [col] overlaps the group canvas crop or, when there is no crop, the
     * window given by [manualCanvasOffsetX] and [manualCanvasWidth]. Any column the
     * window touches counts as inside.
     */
    fun isColumnWithinCanvas(col: Int): Boolean {
        val crop = groupCanvasCrop
        if (crop != null) {
            // Columns are laid out at pixelsWide each. The overlap test is half-open: with
            // pixelsWide 100 and crop 150..250, columns 1 and 2 count, and column 0 (0..100) does
            // not.
            val cellX1 = col * pixelsWide
            val cellX2 = cellX1 + pixelsWide
            return cellX1 < crop.x2 && cellX2 > crop.x1
        }
        // With no manual width and no offset, every column is inside.
        if (manualCanvasWidth == null && manualCanvasOffsetX == 0) return true
        val cellX1 = col * pixelsWide
        val cellX2 = cellX1 + pixelsWide
        val cropX1 = manualCanvasOffsetX
        // With no manual width, the window runs from the offset to the right edge at pixelWidth.
        val cropX2 = cropX1 + (manualCanvasWidth ?: (pixelWidth - manualCanvasOffsetX))
        return cellX1 < cropX2 && cellX2 > cropX1
    }

    /**
     * Pixel height of visual row [visualRow] in column [col]: full rows contribute
     * [pixelsTall], logical half rows and companion rows contribute [pixelsTall] / 2.
     */
    fun visualRowPixelHeight(visualRow: Int, col: Int): Int {
        // Companion rows are always half height, whatever the tile in that column.
        if (isCompanionRow(visualRow, col)) return pixelsTall / 2
        // No logical row for this position: count it as a half-height row.
        val logRow = logicalRow(visualRow, col) ?: return pixelsTall / 2
        // The half-height test is applied to the logical row, not the visual index.
        return if (isHalfHeightPanel(logRow, col)) pixelsTall / 2 else pixelsTall
    }

    /** Watts for a single panel at the given position. Half-height tiles use the
     *  half-panel value, falling back to [wattsPerPanel]/2 when none is available. */
    fun panelWatts(col: Int = 0, visualRow: Int = 0): Double {
        val full = wattsPerPanel
        // A non-positive pixelsTall would make every row look half height, so the full value is
        // returned instead.
        if (pixelsTall <= 0) return full
        // Doubling avoids rounding in the comparison. With pixelsTall 361 a half row is 180, and
        // 360 ≤ 361 still counts it as half.
        val isHalf = visualRowPixelHeight(visualRow, col) * 2 <= pixelsTall
        // The stored half-panel watts are used first, then half the full value.
        return if (isHalf) halfTileWatts ?: (full / 2.0) else full
    }

    /** Whether [visualRow] in column [col] overlaps the active canvas window
     *  (group crop or manual size/offset). Row tops are summed from the
     *  per-tile row heights above it.
     */
    fun isVisualRowWithinCanvas(visualRow: Int, col: Int = 0): Boolean {
        val crop = groupCanvasCrop
        // The same shortcut as for columns: with no crop and no manual height or offset, every row
        // is inside.
        if (crop == null && manualCanvasHeight == null && manualCanvasOffsetY == 0) return true
        var cellY1 = 0
        // The row top is rebuilt by summing the heights above it in this column, so each call
        // costs O(visualRow). totalPixels calls it for every cell.
        for (i in 0 until visualRow) cellY1 += visualRowPixelHeight(i, col)
        val cellHeight = visualRowPixelHeight(visualRow, col)
        if (crop != null) {
            // Like isColumnWithinCanvas: include any tile the crop touches.
            return cellY1 < crop.y2 && (cellY1 + cellHeight) > crop.y1
        }
        val cropY1 = manualCanvasOffsetY
        // With no manual height, the window extends from the offset to pixelHeight.
        val cropY2 = cropY1 + (manualCanvasHeight ?: (pixelHeight - manualCanvasOffsetY))
        return cellY1 < cropY2 && (cellY1 + cellHeight) > cropY1
    }

    /** Panel columns/rows in the active canvas. With a manual width, a manual offset or a
     *  group crop, columns are counted by the per-cell geometry test. */
    val canvasWidthPanels: Int
        get() {
            // With no manual width, no manual offset and no crop, all columns are reported.
            if (manualCanvasWidth == null && manualCanvasOffsetX == 0 && groupCanvasCrop == null) return widthPanels
            val visibleColumns = (0 until widthPanels).count(::isColumnWithinCanvas)
            return visibleColumns
        }
    /**
     * Never reports fewer than 1 row, even when no row is visible.
     */
    val canvasHeightRows: Int get() = canvasLogicalRowStats.let { it.fullRows + it.halfRowCount }.coerceAtLeast(1)


    /**
     * Resolves the effective canvas bounding box (width and height in pixels).
     * If the user hasn't manually set a canvas size, it falls back to the tight
     * bounding box that perfectly fits all the LED panels.
     */
    val effectiveCanvasWidth: Int
        get() {
            // A manual width always wins over the split layouts.
            manualCanvasWidth?.let { return it }
            return when {
                // Panels are spread across canvasSplitRows strips, rounding up. Example: 7 panels
                // over 2 rows give 4 × pixelsWide. This branch is checked first, so
                // canvasSplitCols is ignored while split rows exceed 1.
                canvasSplitRows > 1 -> Math.ceil(widthPanels.toDouble() / canvasSplitRows).toInt() * pixelsWide
                // Columns are placed side by side at full wall width, with canvasColSpacingX
                // between each pair.
                canvasSplitCols > 1 -> pixelWidth * canvasSplitCols + canvasColSpacingX * maxOf(0, canvasSplitCols - 1)
                else -> pixelWidth
            }
        }

    val effectiveCanvasHeight: Int
        get() {
            manualCanvasHeight?.let { return it }
            return when {
                // Rows stack full copies of the wall height, with canvasRowSpacingY between each
                // pair.
                canvasSplitRows > 1 -> pixelHeight * canvasSplitRows + canvasRowSpacingY * maxOf(0, canvasSplitRows - 1)
                // Integer division with a floor of 1. Example: 5 rows split over 2 columns give 2
                // × pixelsTall.
                canvasSplitCols > 1 -> maxOf(1, heightRows / canvasSplitCols) * pixelsTall
                else -> pixelHeight
            }
        }


    /*
     * Models one video wall's configuration and derives its physical, electrical and signal figures
     * from it on every read, with nothing cached. The mutable fields hold the panel grid, product,
     * processor settings, brightness and canvas window. Getters layer on each other: tile counts and
     * round-corner deltas feed power and weight, while processor type, frequency and bit depth set
     * pixels per port, which sets panels per port. Panels per port in turn drives the Ultra Low
     * Latency chain layout and the Helios switch counts. Changing any var field changes every derived
     * value on the next read.
     */

    // ==================== DERIVED PROPERTIES ====================

    /**
     * The in-use window is a pixel window (split on pixel boundaries).
     * Row stats count every real canvas row the window touches — partial
     * strips count. Half vs full is a row property either way.
     */
    val canvasLogicalRowStats: CanvasLogicalRowStats
        get() {
            val crop = groupCanvasCrop
            // Fast path: with no crop, no manual height and no offset, the window covers the whole
            // wall, so the wall's own row totals are returned unchanged.
            if (crop == null && manualCanvasHeight == null && manualCanvasOffsetY == 0) {
                return CanvasLogicalRowStats(fullRows, halfRowCount, pixelHeight)
            }
            // A group crop takes precedence over the manual settings, so manualCanvasOffsetY and
            // manualCanvasHeight are ignored whenever a crop exists.
            val cy1 = if (crop != null) crop.y1 else manualCanvasOffsetY
            val cy2 = if (crop != null) {
                crop.y2
            } else {
                // A null manual height leaves the window open downward to Int.MAX_VALUE, so every
                // row from the offset onward counts.
                manualCanvasHeight?.let { cy1 + it } ?: Int.MAX_VALUE
            }
            var y = 0
            var full = 0
            var half = 0
            var px = 0
            // Walks rows top to bottom, accumulating each row's pixel top in y. Half rows are
            // pixelsTall / 2 high, so later rows shift up accordingly.
            for (row in 0 until heightRows) {
                val isHalf = isHalfHeightPanel(row, 0)
                val rh = if (isHalf) pixelsTall / 2 else pixelsTall
                val ry2 = y + rh
                // The test uses half-open spans, so a row that only touches the window edge is not
                // counted. For example, with three full 100 px rows, width 200 and a window of
                // 150..250, rows 1 and 2 each overlap 50 px. That gives full = 2 and px = 20000.
                if (y < cy2 && ry2 > cy1) {
                    val overlapH = min(ry2, cy2) - max(y, cy1)
                    px += overlapH * pixelsWide
                    if (isHalf) half++ else full++
                }
                y += rh
            }
            // Summed overlap area divided by tile width gives the window's pixel height (20000 /
            // 200 = 100 in the example above); max(1, …) avoids dividing by zero width.
            return CanvasLogicalRowStats(full, half, px / max(1, pixelsWide))
        }

    val dimensionsFt: String get() {
        // An empty wall reports an empty string rather than zero dimensions.
        if (isEmpty) return ""
        val w = (widthPanels * panelWidthFt).rounded1
        val h = (heightPanels * panelHeightFt).rounded1
        return "${w}w × ${h}h (ft)"
    }

    val dimensionsM: String get() {
        if (isEmpty) return ""
        val w = (widthPanels * panelWidthM).rounded1
        val h = (heightPanels * panelHeightM).rounded1
        return "${w}w × ${h}h (m)"
    }

    /**
     * Projector walls report their grid count instead of physical size; any display type other
     * than TV_MONITOR, including a null spec, is labelled projectors.
     */
    fun dimensions(useMetric: Boolean) = when {
        isProjector -> "$widthPanels × $heightRows " + when (projectorSpec?.displayType) {
            DisplayType.TV_MONITOR -> "displays"
            else -> "projectors"
        }
        useMetric -> dimensionsM
        else -> dimensionsFt
    }

    /** Extra watts a group's round corners draw over stock rate. */
    private val cornerTilePowerDelta: Double
        get() {
            // Each round corner takes the place of a stock tile, so only the difference from
            // wattsPerPanel is added.
            val corners = activeFixtures.filter { it.kind == FixtureKind.ROUND_CORNER }
            if (corners.isEmpty()) return 0.0
            return corners.sumOf { c ->
                when (product) {
                    // Graphite half walls always use the 100 W corner figure; other products pick
                    // 100 W or 260 W by whether the corner's row is a half row.
                    ProductType.GRAPHITE_HALF -> 100.0 - wattsPerPanel // always half rate
                    else -> if (isHalfRowTile(c.row)) 100.0 - wattsPerPanel
                            else 260.0 - wattsPerPanel
                }
            }
        }

    /** Extra pounds the group's round corners add over stock tile weight. */
    private val cornerTileWeightDelta: Double
        get() {
            val corners = activeFixtures.filter { it.kind == FixtureKind.ROUND_CORNER }
            if (corners.isEmpty()) return 0.0
            val cornerLbs = 7.2 * 2.2046  // corner tile = 7.2 kg
            return corners.sumOf { c ->
                when (product) {
                    // On Graphite full rows, the corner together with a half tile takes the place
                    // of one full tile.
                    ProductType.GRAPHITE -> // on half rows the corner replaces a half tile
                        if (isHalfRowTile(c.row)) cornerLbs - weightPerHalfTile
                        else cornerLbs + weightPerHalfTile - weightPerFullTile
                    else -> cornerLbs - weightPerFullTile
                }
            }
        }

    /** LED panels' own draw, including the round-corner delta. */
    private val ledPanelWatts: Double? get() {
        if (isEmpty) return null
        // Full and half tiles are costed separately only when a half-tile rate is known and half
        // tiles exist; otherwise every panel draws the full rate.
        return if (halfTileWatts != null && halfTileCount > 0) {
            (fullTileCount * wattsPerPanel + halfTileCount * halfTileWatts!!) + cornerTilePowerDelta
        } else {
            totalPanelCount * wattsPerPanel + cornerTilePowerDelta
        }
    }

    /** Panel watts without the structural tiles, plus the CVT box draw. */
    val powerWatts: Double? get() = ledPanelWatts
        ?.let { it - structuralTileWatts + cvtBoxWatts }

    /** [powerWatts] with the brightness applied to the panels only; the CVT box is not dimmed. */
    val adjustedPowerWatts: Double? get() = ledPanelWatts
        ?.let { ((it - structuralTileWatts) * (brightnessPercent / 100.0) + cvtBoxWatts) }

    /** Panels + corner-tile delta + the custom product's brick frame, if any. */
    private val tileWeightLbs: Double get() {
        // Uses the same split between full and half tiles as ledPanelWatts, keyed on
        // halfTileWeightLbs.
        val panels = if (halfTileWeightLbs != null && halfTileCount > 0) {
            fullTileCount * weightPerFullTile + halfTileCount * halfTileWeightLbs!!
        } else {
            totalPanelCount * weightPerFullTile
        }
        return panels + cornerTileWeightDelta + brickFrameWeightLbs
    }

    /** Brick frame + bar weight of a custom product, sized to the wall, kg converted to lbs. */
    private val brickFrameWeightLbs: Double get() {
        // Only CUSTOM products with brick frames contribute weight; every other case adds 0.
        if (product != ProductType.CUSTOM) return 0.0
        val b = customSpec?.brickFrames ?: return 0.0
        return (b.frameWeightKg(widthPanels, heightRows) +
            b.barWeightKg(widthPanels, heightRows)) * 2.2046
    }

    val panelWeightLbs: Double get() = tileWeightLbs

    /**
     * Signal and power gear weight: XD boxes (4.7 kg), QDS boxes (3.5 kg),
     * signal cables (1 kg per two ports, doubled when redundant),
     * Graphite adds 0.1 kg power cable + 0.15 kg per tile,
     * Socapex (widthPanels / 2 / 6): 6.8 kg cable + 27 kg box each,
     * plus the CVT box.
     */
    private val signalPowerWeightLbs: Double
        get() {
            // Empty walls and projector walls carry no signal or power gear.
            if (isEmpty || isProjector) return 0.0
            val kgToLbs = 2.2046
            var weight = 0.0
            xdBoxesNeeded?.let { xd ->
                weight += xd * 4.7 * kgToLbs
            }
            weight += qdsBoxesNeeded * 3.5 * kgToLbs
            portsNeeded?.let { ports ->
                val cableCount = ceil(ports / 2.0)
                weight += cableCount * 1.0 * kgToLbs
                if (signalRedundant) {
                    weight += cableCount * 1.0 * kgToLbs
                }
            }
            // Only the two Graphite products add per-tile power cable and tile weight.
            val gpTileCount = if (product != ProductType.GRAPHITE && product != ProductType.GRAPHITE_HALF) 0
                else totalPanelCount
            weight += gpTileCount * 0.1 * kgToLbs
            weight += gpTileCount * 0.15 * kgToLbs
            // Integer division truncates twice. For example, 25 panels wide gives 25 / 2 = 12,
            // then 12 / 6 = 2 Socapex runs, and fewer than 12 panels wide gives none.
            val socapexQty = widthPanels / 2 / 6
            weight += socapexQty * 6.8 * kgToLbs
            weight += socapexQty * 27.0 * kgToLbs
            weight += cvtBoxWeightLbs
            return weight
        }

    val processingWeightLbs: Double
        get() {
            if (isEmpty || isProjector) return 0.0
            // An MX processor on a CVT counts only the CVT box as processing gear; the XD/QDS
            // boxes are not included here.
            if (mxUsesCvt) return cvtBoxWeightLbs
            if (!processorType.usesDistributionBoxes) return 0.0
            val xd = xdBoxesNeeded ?: return 0.0
            return (xd * 4.7 + qdsBoxesNeeded * 3.5) * 2.2046
        }

    /**
     * Cable weight is whatever signal/power gear weight is not processing boxes, floored at zero.
     */
    val cableWeightLbs: Double get() = max(0.0, signalPowerWeightLbs - processingWeightLbs)

    val weightLbs: Double?
        get() {
            if (isEmpty) return null
            // Total weight combines tiles with all signal and power gear, passed through ceiledTo
            // with 2.
            return (tileWeightLbs + signalPowerWeightLbs).ceiledTo(2)
        }

    // ==================== ULTRA LOW LATENCY ====================

    val ullActive: Boolean get() = ultraLowLatency && processorType == ProcessorType.MEGAPIXEL_HELIOS

    /** Panels one full (not halved) chain can carry. */
    private val rawPanelsPerChain: Int
        get() {
            // Tile area uses the processor's load width, so chains are sized on signalTileWidthPx
            // rather than the physical width.
            val tilePx = max(1, signalTileWidthPx * pixelsTall)
            return max(1, rawMaxPixelsPerPort / tilePx)
        }

    /**
     * A single column applies when the whole canvas height in rows fits on one unhalved chain;
     * cabling choice is then irrelevant.
     */
    val ullSingleColumn: Boolean get() = ullActive && canvasHeightRows <= rawPanelsPerChain

    val ullEffectiveCabling: UllCabling?
        get() = if (!ullActive) null else if (ullSingleColumn) null else ullCabling

    val ullHalvesChain: Boolean get() = ullEffectiveCabling == UllCabling.STACKED

    val ullSummaryLabel: String?
        get() = when {
            !ullActive -> null
            ullSingleColumn -> "Ultra Low Latency, single column"
            // ullSingleColumn is checked first, so reading ullCabling here matches
            // ullEffectiveCabling.
            ullCabling == UllCabling.INTERLEAVED ->
                "Ultra Low Latency, interleaved columns ($ullPortsPerColumn ports per column)"
            else -> "Ultra Low Latency, stacked columns (½ chain, " + maxPanelsPerPort.clean + " tiles)"
        }

    val ullPortsPerColumn: Int
        get() {
            if (!ullActive) return 1
            // Example: 10 canvas rows at 4.5 panels per port floors to 4 per port, so ceil(10 / 4)
            // = 3 ports per column.
            val perPort = max(1, floor(maxPanelsPerPort).toInt())
            return max(1, ceil(canvasHeightRows.toDouble() / perPort).toInt())
        }

    val ullSiteNotes: String?
        get() {
            if (!ullActive) return null
            val parts = mutableListOf("Chains run in columns")
            when {
                ullSingleColumn -> parts.add("one chain per column")
                ullCabling == UllCabling.INTERLEAVED ->
                    parts.add("ports alternate down each column (1, 4, 7 / 2, 5, 8 …)")
                else -> parts.add("chain halved, and only the TOP HALF of the input canvas may be used")
            }
            parts.add("set NanoSync sync delay to 0")
            return parts.joinToString(" · ")
        }

    // ==================== PORT CAPACITY ====================

    /** Pixels per port before any Ultra Low Latency halving. */
    private val rawMaxPixelsPerPort: Int
        get() {
            if (processorType == ProcessorType.MEGAPIXEL_HELIOS) {
                // Raw capacity ignores stacked halving; rawPanelsPerChain uses it to decide
                // single-column mode before halving applies.
                return ProcessorType.heliosPixelsPerPort(frequency.hz, bitDepth.bits, heliosSwitchMode)
            }
            return nonHeliosMaxPixelsPerPort
        }

    val maxPixelsPerPort: Int
        get() {
            if (processorType == ProcessorType.MEGAPIXEL_HELIOS) {
                val raw = ProcessorType.heliosPixelsPerPort(frequency.hz, bitDepth.bits, heliosSwitchMode)
                // Stacked cabling halves the chain. For example, a raw 500000 pixels becomes
                // 250000, and never less than 1.
                return if (ullHalvesChain) max(1, raw / 2) else raw
            }
            return nonHeliosMaxPixelsPerPort
        }

    private val nonHeliosMaxPixelsPerPort: Int
        get() {
            // The checks are ordered: five-gig, COEX, the Nova gigabit table and a fixed per-type
            // limit come before the general formula.
            if (processorType.isFiveGig) {
                return ProcessorType.novaFiveGigPixelsPerPort(processorType, frequency.hz, bitDepth.bits)
            }
            if (processorType.isCoex) {
                return mxMaxPixelsPerPort
            }
            if (processorType.usesNovaGigabitPortTable) {
                return ProcessorType.novaGigabitPixelsPerPort(frequency.hz, bitDepth.bits, bitDepth.isULL)
            }
            processorType.fixedMaxPixelsPerPort?.let { return it }
            val ullDivisor = if (bitDepth.isULL) 2 else 1
            // Integer formula. For example, 60 Hz at 8 bits gives 252000000 / 480 = 525000, halved
            // to 262500 when the bit depth is ULL.
            return 252_000_000 / (frequency.hz * bitDepth.bits) / ullDivisor
        }

    private val mxMaxPixelsPerPort: Int
        get() {
            // The divisor rises with bit depth; only depths between 9 and 11 bits depend on the
            // receiving card. For example, 60 Hz at 8 bits gives 950000000 / 1440 = 659722.
            val k = when {
                bitDepth.bits <= 8 -> 24
                bitDepth.bits >= 12 -> 48
                mxReceivingCard == MXReceivingCard.A10S_A8S_PRO -> 32
                else -> 48
            }
            return 950_000_000 / (frequency.hz * k)
        }

    /** Tile width as the processor loads it (never below its minimum load width). */
    val signalTileWidthPx: Int
        get() = processorType.coexMinLoadWidth?.let { max(it, pixelsWide) } ?: pixelsWide

    /** Graphite rounds down to half panels, everything else to whole panels. */
    val maxPanelsPerPort: Double
        get() {
            val raw = maxPixelsPerPort.toDouble() / (signalTileWidthPx * pixelsTall)
            // Only GRAPHITE keeps half panels. For example, a raw 3.7 becomes 3.5, while
            // GRAPHITE_HALF and the rest get 3.
            return if (product == ProductType.GRAPHITE) floor(raw * 2) / 2 else floor(raw)
        }

    val qdsBoxesNeeded: Int
        get() {
            if (!processorType.usesQDSBoxes) return 0
            // When the processor count is unknown (null), zero QDS boxes are counted.
            return (processorsNeededAlone ?: 0) * processorType.qdsBoxesPerUnit
        }

    val xdPortsPerBox: Int get() = processorType.portsPerDistributionBox ?: 10

    /** Maps a processor port to its QDS box, QDS port, XD box and XD slot. */
    fun sq200PortPath(panelPort: Int): Sq200PortPath? {
        if (!processorType.usesQDSBoxes) return null
        val perBox = xdPortsPerBox
        // Ports outside 1..portsPerUnit, or a non-positive box size, yield null instead of a path.
        if (panelPort < 1 || panelPort > processorType.portsPerUnit || perBox <= 0) return null
        // Example with 10 ports per XD box and 4 ports per QDS: port 23 gives xdIndex 2 and slot
        // 3, landing on QDS box 1, port 3, labelled Q1·F3·P3.
        val xdIndex = (panelPort - 1) / perBox
        val slot = (panelPort - 1) % perBox + 1
        val perQds = processorType.qdsPortsPerBox
        val qdsBox = xdIndex / perQds + 1
        val qdsPort = xdIndex % perQds + 1
        return Sq200PortPath(qdsBox, qdsPort, xdIndex + 1, slot)
    }

    fun sq200PortLabel(panelPort: Int): String? =
        sq200PortPath(panelPort)?.let { "Q${it.qdsBox}·F${it.qdsPort}·P${it.xdSlot}" }

    // ==================== HELIOS SWITCHES ====================

    val heliosUplinkPixels: Int
        get() = if (processorType == ProcessorType.MEGAPIXEL_HELIOS)
            /**
             * Non-Helios processors report zero uplink pixels.
             */
            ProcessorType.heliosPixelsPerUplink(frequency.hz, bitDepth.bits) else 0

    val heliosPortsPerSwitch: Int
        get() {
            if (processorType != ProcessorType.MEGAPIXEL_HELIOS) {
                return processorType.portsPerDistributionBox ?: 0
            }
            val perPort = maxPixelsPerPort
            // A zero per-port capacity falls back to the 12-port maximum.
            if (perPort <= 0) return 12
            // Example: 1000000 uplink pixels at 300000 per port gives 3 ports, clamped to 1..12.
            return (heliosUplinkPixels / perPort).coerceIn(1, 12)
        }

    val heliosSwitchesPerProcessor: Int get() = 8

    /** In tile-link mode half of each switch's ports are backups. */
    val heliosPrimaryPortsPerSwitch: Int
        get() = when (heliosRedundancyMode) {
            // Odd port counts round the primaries down, and there is always at least one primary.
            HeliosRedundancyMode.TILE_LINK -> max(1, heliosPortsPerSwitch / 2)
            else -> heliosPortsPerSwitch
        }

    /**
     * Spreads primary ports evenly across processors, rounding up, then counts switches per
     * processor. Seamless mode doubles the result. For example, 30 ports on 2 processors with 6
     * primaries per switch gives 2 × 3 × 2 = 12 switches.
     */
    fun heliosSwitchesForPorts(primaryPorts: Int, procCount: Int): Int {
        val perSwitch = heliosPortsPerSwitch
        if (primaryPorts <= 0 || perSwitch <= 0) return 0
        val primariesPerSwitch = heliosPrimaryPortsPerSwitch
        val mirrorSwitches = if (heliosRedundancyMode == HeliosRedundancyMode.SEAMLESS_SWITCH) 2 else 1
        val units = max(1, procCount)
        val perProcPorts = ceil(primaryPorts.toDouble() / units).toInt()
        if (perProcPorts <= 0) return 0
        return units * ceil(perProcPorts.toDouble() / primariesPerSwitch).toInt() * mirrorSwitches
    }

    val effectiveProcessorPorts: Int
        get() = when {
            // The MX40 reports 40 ports only in forty-port mode; otherwise it uses its unit port
            // count.
            processorType == ProcessorType.NOVA_MX40 && mxPortMode == MXPortMode.FORTY_PORT -> 40
            processorType == ProcessorType.MEGAPIXEL_HELIOS -> heliosSwitchesPerProcessor * when (heliosRedundancyMode) {
                // Tile link counts primaries and their backups. For example, 5 ports per
                // switch yields 2 primaries, so 8 × 4 = 32 ports.
                HeliosRedundancyMode.TILE_LINK -> 2 * heliosPrimaryPortsPerSwitch
                else -> heliosPortsPerSwitch
            }
            else -> processorType.portsPerUnit
        }

    /*
     * Describes one screen wall's processor, signal and converter setup as an immutable value, and
     * derives the hardware plan from it on demand. The processor type fixes ports per OPT and, with
     * effectiveProcessorPorts, the OPT feed count. That feed count limits which CVT boxes fit, which
     * settles the box in use. From the box come the box and fibre-run counts, power, weight,
     * unreachable ports and the per-box port layout. The layout then drives the redundancy sections
     * and the per-port labels. Every derived value is a getter recomputed on each read, so changing
     * the wall means making a new copy.
     */

    fun withProcessor(pt: ProcessorType): ScreenWall {
        // The current bit depth survives only if the new processor allows it; otherwise the first
        // allowed depth is taken.
        val bd = if (pt.allowedBitDepths.contains(bitDepth)) bitDepth else pt.allowedBitDepths.first()
        val copyWithBd = copy(processorType = pt, bitDepth = bd)
        // A second copy is needed because validCustomBackups reads the port count of the wall it
        // runs on, so the filter must run on the copy that already has the new processor.
        return copyWithBd.copy(mxCustomBackups = copyWithBd.validCustomBackups)
    }

    /** Is the signal redundant? COEX processors follow the MX redundancy mode. */
    val signalRedundant: Boolean
        get() = if (processorType.isCoex) mxRedundancyMode.isRedundant else redundancy

    /** Backup pairs that are valid for the current processor/port count. */
    val validCustomBackups: List<MXBackupPair>
        get() {
            val n = effectiveProcessorPorts
            // A pair stays only if both ports fall in 1..n; with n = 8 a pair (3, 9) is dropped,
            // and with n = 0 every pair is dropped.
            return mxCustomBackups.filter { it.backupPort>=1 && it.backupPort<=n && it.primaryPort>=1 && it.primaryPort <=n }
        }

    /**
     * The MX carries signals over fibre — either natively for optical-only
     * processors, or because the user selected optical on a copper-capable MX.
     * When fibre is in play, a CVT box (media converter) is used.
     */
    val mxUsesCvt: Boolean
        get() = processorType.supportsCvt && (processorType.opticalOnly
                || mxConnection == MXSignalConnection.OPTICAL)

    /** OPT feeds needed for the effective processor ports; 0 without OPTs. */
    val procOptFeeds: Int
        get() {
            val perOpt = procPortsPerOpt
            // For example, 20 ports at 8 per OPT gives ceil(2.5) = 3 feeds.
            return if (perOpt <= 0) 0 else ceil(effectiveProcessorPorts.toDouble() / perOpt).toInt()
        }

    /** CVT boxes whose OPT count fits the processor's OPT feeds (at least 1)
     *  and whose speed matches (5G processor ↔ 5G box). */
    val availableCvtBoxes: List<MXCvtBox>
        get() = MXCvtBox.entries.filter {
            // The floor of 1 still lets single-OPT boxes through when the processor has no OPT
            // feeds.
            it.optsPerBox <= procOptFeeds.coerceAtLeast(1)
                    && it.isFiveGig == processorType.isFiveGig
        }

    /** The CVT box actually in use — the user's pick if it's still available,
     *  otherwise the first valid box. */
    val cvtBox: MXCvtBox
        get() {
            val available = availableCvtBoxes
            // When no box fits, the stored pick is kept as it is rather than leaving no box at
            // all.
            return if (mxCvtBox in available || available.isEmpty()) mxCvtBox
            else available.first()
        }

    /** Processor ports carried per OPT for the selected processor; 0 when it
     *  has no OPT. */
    val procPortsPerOpt: Int
        get() = when {
            // Branch order matters: named processors are matched before the isFiveGig and isCoex
            // flags, so a named type that also has a flag gets its own value.
            processorType == ProcessorType.NOVA_MCTRL4K -> 8
            processorType == ProcessorType.NOVA_H_16XRJ45_FIBER
                    || processorType == ProcessorType.NOVA_H_4XFIBER -> 8
            processorType == ProcessorType.NOVA_CX40_PRO -> 6
            processorType.isFiveGig -> 8
            processorType == ProcessorType.NOVA_MX20
                    || processorType == ProcessorType.NOVA_KU20 -> 6
            processorType.isCoex -> 10
            else -> 0
        }

    /** Chassis model of the processor, or of the H-series chassis for H cards. */
    val chassisModelName: String?
        get() = processorType.chassisName
            ?: if (processorType.isHSeriesCard) hChassis.rawValue else null

    /** Output cards per chassis, or the H-series chassis' count for H cards. */
    val cardsPerChassis: Int?
        get() = processorType.cardsPerChassis
            ?: if (processorType.isHSeriesCard) hChassis.outputCards else null

    /** Chassis needed to hold `cards` cards; null when there's no chassis. */
    fun chassisNeededFor(cards: Int): Int? =
        cardsPerChassis?.let { ceil(cards.toDouble() / it).toInt() }

    /** Label like "<chassis> #2 · Card 3" for a 0-based card index. */
    fun cardSlotLabel(unitIndex: Int): String? {
        val per = cardsPerChassis ?: return null
        val name = chassisModelName ?: return null
        // With 4 cards per chassis, index 5 gives chassis #2, Card 2.
        return "$name #${unitIndex / per + 1} · Card ${unitIndex % per + 1}"
    }

    /** CVT-bound ports per OPT — the box's tap count clamped to the NIC. */
    val cvtUsablePortsPerOpt: Int
        get() = min(procPortsPerOpt, cvtBox.usablePortsPerOpt)

    /** Ports per processor — the controller port need (rounded up) split
     *  evenly across processors, with empty processors dropped. */
    private val cvtPortsPerProcessor: List<Int>
        get() {
            // The non-local returns give an empty list when portsNeeded is null or not positive,
            // so fibre runs and box counts come out as 0.
            val total = (portsNeeded ?: return emptyList()).let {
                if (it <= 0) return emptyList()
                ceil(it).toInt()
            }
            // The spread gives the first rem processors one extra port; 3 ports over 2 processors
            // gives [2, 1], and 3 over 4 gives [1, 1, 1, 0], filtered to [1, 1, 1].
            val procs = (baseProcessorCount ?: 1).coerceAtLeast(1)
            val base = total / procs
            val rem = total % procs
            return (0 until procs).map { base + if (it < rem) 1 else 0 }.filter { it > 0 }
        }

    /**
     * Distinct OPTs needed to feed `ports` CVT-bound processor ports of one
     * processor. At least 1, clamped to the processor's OPT count.
     */
    private fun cvtFeedsForPorts(ports: Int): Int =
        ceil(ports.toDouble() / cvtUsablePortsPerOpt.coerceAtLeast(1)).toInt()
            .coerceIn(1, procOptFeeds.coerceAtLeast(1))

    /** OPT-to-CVT fibre runs (one cable per feed). Zero when fibre is not in
     *  play. */
    val cvtFiberRunsNeeded: Int
        get() = if (!mxUsesCvt) 0
        else cvtPortsPerProcessor.sumOf { cvtFeedsForPorts(it) }

    /** Total CVT boxes required — each processor's box count uses the SAME
     *  per-run feed pool as`cvtFiberRunsNeeded`, so the box count and the
     *  fibre run count can never disagree. */
    val cvtBoxesNeeded: Int
        get() {
            if (!mxUsesCvt) return 0
            // Boxes are rounded up per processor, so processors never share a box; 3 feeds with 2
            // OPTs per box needs 2 boxes.
            val opts = cvtBox.optsPerBox.coerceAtLeast(1)
            return cvtPortsPerProcessor.sumOf { ports ->
                ceil(cvtFeedsForPorts(ports).toDouble() / opts).toInt()
            }
        }

    /** Combined watts of the converter boxes. */
    val cvtBoxWatts: Double get() = cvtBoxesNeeded * cvtBox.watts

    /** Combined converter-box weight, lbs. */
    val cvtBoxWeightLbs: Double get() = cvtBoxesNeeded * cvtBox.weightKg * 2.2046

    /** Processor port numbers that no CVT box breaks out to. Within each OPT
     *  group of `procPortsPerOpt` ports, the positions beyond the box's usable
     *  ports per OPT can't be mapped, so the same overflow repeats every group.
     *  Empty when every port maps. */
    val mxUnavailablePorts: Set<Int>
        get() {
            if (!mxUsesCvt) return emptySet()
            val perOpt = procPortsPerOpt
            val usable = cvtBox.usablePortsPerOpt
            if (perOpt <= 0 || perOpt <= usable) return emptySet()
            // With 10 ports per OPT, 8 usable and 20 ports, positions 9 and 10 of each group fail,
            // giving {9, 10, 19, 20}.
            return (1..effectiveProcessorPorts).filter { ((it - 1) % perOpt) + 1 > usable }.toSet()
        }

    /** Processor ports that can actually be mapped — every port the box can
     *  reach, at least 1. */
    val usableProcessorPorts: Int
        get() = (effectiveProcessorPorts - mxUnavailablePorts.size).coerceAtLeast(1)

    /** Mappable processor ports, in order, with the unreachable ones removed. */
    val availableProcessorPortNumbers: List<Int>
        get() = (1..effectiveProcessorPorts).filter { it !in mxUnavailablePorts }

    // MARK: - CVT box port layout

    /**
     * The physical layout of the converter boxes — one entry per box. OPTs fill
     * box by box in order. Each OPT gets a section of max(usable ports, ports
     * per OPT) box ports, numbered continuously across the box's sections; the
     * first usable ones map in order onto that OPT's processor ports and the
     * rest are left disconnected (null processor port).
     */
    fun cvtBoxLayout(): List<CvtBoxLayout> {
        if (!mxUsesCvt) return emptyList()
        val opts = procPortsPerOpt
        if (opts <= 0) return emptyList()
        val ports = effectiveProcessorPorts
        // For example, 20 ports at 10 per OPT gives 2 OPTs; a short final OPT still counts.
        val totalOpts = ceil(ports.toDouble() / opts).toInt()

        val box = cvtBox
        val live = box.usablePortsPerOpt
        // Each section is at least as wide as the OPT, so box port numbers stay continuous even
        // when the box has fewer live ports.
        val labelsPerSection = maxOf(live, opts)    // box ports per OPT section

        val boxes = mutableListOf<CvtBoxLayout>()
        var boxIndex = 0
        var opt0 = 0
        while (opt0 < totalOpts) {
            val ranges = mutableListOf<IntRange>()
            val slots = mutableListOf<CvtPortSlot>()
            for (s in 0 until box.optsPerBox) {
                val opt = opt0 + s
                if (opt >= totalOpts) break
                val baseProc = opt * opts
                // The last OPT can be partial, so its processor range is clipped to the total port
                // count.
                val procEnd = min(baseProc + opts, ports)

                // map live components in order onto ports from START.
                val mappable = minOf(live, procEnd - baseProc)
                ranges += (baseProc + 1)..(baseProc + mappable)
                for (label in 1..labelsPerSection) {
                    val procPort = if (label <= mappable) baseProc + label else null
                    // Box port numbers run on across sections: with 10 labels per section, section
                    // 1 numbers 11..20, where 11..18 map to processor ports 11..18 when 8 are
                    // live, and 19 and 20 stay null.
                    slots += CvtPortSlot(s * labelsPerSection + label, procPort)
                }
            }
            boxes += CvtBoxLayout(boxIndex + 1, ranges, slots)
            boxIndex += 1
            // Boxes step by optsPerBox, so only the last box can hold fewer OPTs.
            opt0 += box.optsPerBox
        }
        return boxes
    }

    /**
     * The OD redundancy section feeding each box, in the same order as
     * `cvtBoxLayout`.
     *
     *   - SPLIT: boxes whose first processor port lies in the top half
     *     (ports ≤ total/2) take A, C, E, G in turn; the rest take
     *     B, D, F, H. Past the end of either list the last section repeats.
     *   - Other modes: boxes ascend A, B, C, D, …
     */
    fun cvtBoxSections(): List<XDSection> {
        val layout = cvtBoxLayout()
        if (layout.isEmpty()) return emptyList()
        val all = XDSection.entries
        if (mxRedundancyMode == MXRedundancyMode.SPLIT) {
            // Integer division: 20 ports give half 10, so a box starting at port 11 takes a
            // redundant section.
            val half = effectiveProcessorPorts / 2
            val primaries = listOf(XDSection.A, XDSection.C, XDSection.E, XDSection.G)
            val redundants = listOf(XDSection.B, XDSection.D, XDSection.F, XDSection.H)
            var p = 0; var r = 0
            return layout.map { box ->
                val firstPort = box.procRanges.firstOrNull()?.first ?: 1
                // The post-increments advance each list separately, and the clamp repeats G or H
                // once a list runs out.
                if (firstPort <= half) primaries[minOf(p++, primaries.size - 1)]
                else redundants[minOf(r++, redundants.size - 1)]
            }
        }
        // other modes: boxes ascend A, B, C, D, …
        return layout.indices.map { all[minOf(it, all.size - 1)] }
    }

    /** Locate a processor port on the box chain — the OD redundancy section of
     *  its box and the box port label, e.g. "A1". Null when CVT isn't in play
     *  or no box port maps to the controller port. */
    fun cvtPortSlot(controllerPort: Int): Pair<XDSection, Int>? {
        if (!mxUsesCvt) return null
        // Sections are built once and matched to boxes by index; the first box with a matching
        // slot wins.
        val sections = cvtBoxSections()
        cvtBoxLayout().forEachIndexed { boxIndex, box ->
            val slot = box.slots.firstOrNull { it.procPort == controllerPort }
            if (slot != null) {
                // A falls in only if there are fewer sections than boxes, which cannot happen
                // while both come from the same layout.
                val section = if (boxIndex < sections.size) sections[boxIndex] else XDSection.A
                return section to slot.boxPortLabel
            }
        }
        return null
    }

    /** Display string like "A1" / "B2" for a controller port. Null when CVT isn't
     *  in play or no box port maps to the controller port. */
    fun cvtPortLabel(controllerPort: Int): String? {
        val slot = cvtPortSlot(controllerPort) ?: return null
        // For example, section A with box port 1 gives "A1".
        return "${slot.first.rawValue}${slot.second}"
    }

    /** CVT compliance caveats worth surfacing on the mapping screen. */
    val mxWarnings: List<String>
        get() {
            val notes = mutableListOf<String>()
            // Both notes need fibre in use, the CVT4K box and a COEX processor.
            if (mxUsesCvt && cvtBox == MXCvtBox.CVT4K && processorType.isCoex) {
                notes += "CVT4K requires firmware V1.0.6 or later to work with COEX controllers."
                // Only when some processor ports can't be reached through the box.
                if (mxUnavailablePorts.isNotEmpty()) {
                    // This note is added only when some processor ports are unreachable through
                    // the box.
                    notes += "CVT4K with COEX exposes only 8 ports per OPT, ports 9/10 (and 19/20) are unavailable."
                }
            }
            return notes
        }


    /*
     * Models one screen wall's processor and signal settings and derives hardware counts from them.
     * basePrimaryPorts is the root value: portsNeeded adds redundancy to it, xdBoxesNeeded turns it
     * into boxes or switches, and baseProcessorCount uses portsNeeded as one of several limits.
     * portsFromWiring and xdBoxesFromWiring count from the live signalWiring instead. All of these
     * getters recompute from the mutable fields on every read, so nothing is cached. When
     * WiringAutoRouter returns fill-first zones for the wall, those zones replace the formula path for
     * both the box count and the processor count.
     */

    /**
     * Primary signal ports needed before any redundancy (null for empty or projector walls).
     *
     * Megapixel Helios chains panels column by column; other processors size ports from
     * their signal tile width and the chosen [portFormula].
     */
    val basePrimaryPorts: Int?
        get() {
            // Empty and projector walls have no signal ports, so every count built on this one
            // also comes out null.
            if (this.isEmpty || this.isProjector) return null

            val cwp = canvasWidthPanels
            val rowStats = canvasLogicalRowStats

            // MEGAPIXEL HELIOS - COLUMN CHAINING
            if (processorType == ProcessorType.MEGAPIXEL_HELIOS) {
                val tilePx = pixelsWide * pixelsTall
                // A half row takes a whole link in the chain here, so 10 full rows and 1 half row
                // give a column height of 11 tiles.
                val colHeight = rowStats.fullRows + rowStats.halfRowCount
                val colPx = colHeight * tilePx
                // Dividing by max(1, tilePx) avoids a division by zero. The outer max(1, ...)
                // keeps at least one tile per port even when a single tile exceeds the port limit.
                // For example, 525000 / (128 × 128) gives 32 tiles per chain.
                val maxChain = Math.max(1, maxPixelsPerPort / Math.max(1, tilePx))

                // Each branch returns at least 1. Under ULL, columns are always isolated even when
                // a whole column would fit on one port.
                return if (ullActive) {
                    // Formula 3: Ultra Large Forced. Force column isolation.
                    (cwp * ceil(colHeight.toDouble() / maxChain).toInt()).coerceAtLeast(1)
                } else if (colPx <= maxPixelsPerPort) {
                    // Formula 1: Extremely Efficient. Combine columns.
                    val colsPerPort = Math.max(1, maxPixelsPerPort / Math.max(1, colPx))
                    (ceil(cwp.toDouble() / colsPerPort).toInt()).coerceAtLeast(1)
                } else {
                    // Formula 2: Standard Forced Columns. Force column isolation.
                    (cwp * ceil(colHeight.toDouble() / maxChain).toInt()).coerceAtLeast(1)
                }
            }

            // OTHER PROCESSORS - SIGNAL TILE WIDTH
            val tileW = signalTileWidthPx
            return when (portFormula) {
                PortFormula.MOST_EFFICIENT -> {
                    // Half rows count as half the panel height, using integer division. With
                    // 128-px tiles, 10 full rows and 1 half row give 172032 px per column. Over 9
                    // columns that is 1548288 px, and ceil(1548288 / 525000) = 3 ports.
                    val fullPanelPx = tileW * pixelsTall
                    val halfPanelPx = tileW * (pixelsTall / 2)
                    val totalPx = cwp * ((rowStats.fullRows * fullPanelPx) + (rowStats.halfRowCount * halfPanelPx))
                    ceil(totalPx.toDouble() / maxPixelsPerPort).toInt().coerceAtLeast(1)
                }
                PortFormula.SIMPLEST -> {
                    val pixelsPerColumn = tileW * rowStats.pixelHeight
                    // When a whole column fits on one port, columns are packed together. Otherwise
                    // each column is split by panel count.
                    if (pixelsPerColumn <= maxPixelsPerPort) {
                        val columnsPerPort = Math.max(1, maxPixelsPerPort / pixelsPerColumn)
                        (ceil(cwp.toDouble() / columnsPerPort).toInt()).coerceAtLeast(1)
                    } else {
                        // A fractional panel limit is floored, and the result is kept at 1 or
                        // more, so the division that follows never divides by zero.
                        val panelsPerPort = Math.max(1, floor(maxPanelsPerPort).toInt())
                        val rowsInColumn = rowStats.fullRows + rowStats.halfRowCount
                        val portsPerColumn = ceil(rowsInColumn.toDouble() / panelsPerPort).toInt()
                        (cwp * portsPerColumn).coerceAtLeast(1)
                    }
                }
            }
        }

    val portsNeeded: Double?
        get() {
            if (this.isEmpty || this.isProjector) return null
            val base = basePrimaryPorts ?: return null

            if (processorType == ProcessorType.MEGAPIXEL_HELIOS) {
                // Helios doubles the port count for either signal redundancy or processor
                // redundancy. It never doubles twice.
                return base.toDouble() * (if (this.signalRedundant || processorRedundancy) 2.0 else 1.0)
            } else if (processorType.isCoex) {
                return when (mxRedundancyMode) {
                    MXRedundancyMode.NONE -> base.toDouble()
                    MXRedundancyMode.SPLIT, MXRedundancyMode.SEQUENTIAL -> base.toDouble() * 2.0
                    // CUSTOM adds one port per valid backup, capped at base. For example, base 6
                    // with 8 backups gives 12 ports.
                    MXRedundancyMode.CUSTOM -> base.toDouble() + Math.min(base, validCustomBackups.size).toDouble()
                }
            } else if (processorType.usesXDBoxes) {
                return when {
                    redundancy && cdRedundancy -> (base * 2).toDouble()
                    // Only the first 10 primary ports get a backup. For example, base 14 gives 24
                    // ports.
                    redundancy && !cdRedundancy -> (base + Math.min(base, 10)).toDouble()
                    // Only ports beyond 20 get a backup. For example, base 25 gives 30 ports, and
                    // base 14 stays at 14.
                    !redundancy && cdRedundancy -> (base + Math.max(0, base - 20)).toDouble()
                    else -> base.toDouble()
                }
            } else if (this.signalRedundant) {
                return (base * 2).toDouble()
            }

            return base.toDouble()
        }

    /** Expected distribution box or Helios switch count for this wall's primary ports. */
    val xdBoxesNeeded: Int?
        get() {
            if (!processorType.usesDistributionBoxes) return null
            val base = basePrimaryPorts ?: return null
            // A zero or negative base gives null rather than zero boxes.
            if (base <= 0) return null

            val portsPerBox = if (processorType.usesHeliosSwitches) {
                heliosPortsPerSwitch
            } else {
                processorType.portsPerDistributionBox ?: return null
            }
            if (portsPerBox <= 0) return null

            // Each fill-first zone is counted as its own single processor and the results are
            // summed. A zone that yields null adds 0 to the total.
            val fillFirstZones = com.lorlanix.routing.WiringAutoRouter.fillFirstZones(this)
            if (fillFirstZones != null) {
                val total = fillFirstZones.primaryPorts.sumOf { ports ->
                    distributionBoxesFor(ports, procCount = 1, portsPerBox) ?: 0
                }
                return total.takeIf { it > 0 }
            }

            // baseProcessorCount can be null, and the max(1, ...) guard keeps the later division
            // by procCount away from zero.
            val procCount = Math.max(1, baseProcessorCount ?: 1)
            return distributionBoxesFor(base, procCount, portsPerBox)
        }

    /**
     * Returns null rather than 0 when no box is needed. Ports are spread evenly over procCount
     * processors, rounding up per processor.
     */
    private fun distributionBoxesFor(base: Int, procCount: Int, portsPerBox: Int): Int? {
        // Every processor's boxes are duplicated for the mirrored backup path.
        fun mirroredAllBoxes(portsPerProcessor: Int): Int =
            procCount * ceil(portsPerProcessor.toDouble() / portsPerBox).toInt() * 2

        val portsPerProcessor = ceil(base.toDouble() / procCount).toInt()
        return when {
            processorType.usesHeliosSwitches ->
                heliosSwitchesForPorts(base, procCount).takeIf { it > 0 }
            // The XD cases below work from the whole base count, not from the per-processor share.
            processorType.usesXDBoxes -> {
                val total = when {
                    redundancy && cdRedundancy ->
                        mirroredAllBoxes(portsPerProcessor)
                    redundancy && !cdRedundancy -> {
                        // Example: base 14 with 4-port boxes puts 10 ports in ceil(10 / 4) = 3
                        // mirrored A/B sets, which is 6 boxes. The 4 overflow ports add 1 box, for
                        // 7 in total.
                        val primaryPortsInABBoxSets = ceil(Math.min(base, 10).toDouble() / portsPerBox).toInt()
                        val abBoxes = primaryPortsInABBoxSets * 2
                        val cdOverflowOutputs = Math.max(0, base - 10)
                        val cdBoxes = if (cdOverflowOutputs > 0) {
                            ceil(cdOverflowOutputs.toDouble() / portsPerBox).toInt()
                        } else {
                            0
                        }
                        abBoxes + cdBoxes
                    }
                    !redundancy && cdRedundancy -> {
                        // Example: base 25 with 4-port boxes needs 3 A boxes and 3 B boxes for the
                        // first 20 ports. The 5 overflow ports need ceil(5 / 4) = 2 boxes, doubled
                        // to 4, for 10 in total.
                        val aBoxes = ceil(Math.min(base, 10).toDouble() / portsPerBox).toInt()
                        val bBoxes = if (base > 10) {
                            ceil(Math.min(base - 10, 10).toDouble() / portsPerBox).toInt()
                        } else {
                            0
                        }
                        val cdOverflow = Math.max(0, base - 20)
                        val cdDemiBoxes = if (cdOverflow > 0) {
                            ceil(cdOverflow.toDouble() / portsPerBox).toInt() * 2
                        } else {
                            0
                        }
                        aBoxes + bBoxes + cdDemiBoxes
                    }
                    else -> ceil(base.toDouble() / portsPerBox).toInt()
                }
                total.takeIf { it > 0 }
            }
            this.signalRedundant ->
                mirroredAllBoxes(portsPerProcessor).takeIf { it > 0 }
            else -> (procCount * ceil(portsPerProcessor.toDouble() / portsPerBox).toInt()).takeIf { it > 0 }
        }
    }

    /** Ports used by this group's signal wiring, doubled under signal redundancy (null when unwired). */
    val portsFromWiring: Double?
        get() {
            if (isEmpty) return null
            val wiring = signalWiring ?: return null
            if (wiring.assignments.isEmpty()) return null
            val usesSharedCables = processorType.usesDistributionBoxes || processorType.usesHeliosSwitches
            // Under processor redundancy with shared cables, only assignments on the lower half of
            // processor indexes are counted. For example, 4 processors keep indexes 0 and 1, so
            // the mirrored half is not counted twice.
            val effectiveWiring = if (processorRedundancy && usesSharedCables) {
                val mirrorCount = (processorsNeededAlone ?: 1) / 2
                SignalWiringData(
                    wiring.assignments.filter { it.portID.processorIndex < mirrorCount },
                )
            } else {
                wiring
            }
            val base = if (processorType.usesHeliosSwitches) {
                effectiveWiring.heliosPrimaryPortCount(heliosRedundancyMode, heliosPortsPerSwitch)
            } else {
                effectiveWiring.primaryPortCount(processorType.usesXDBoxes, redundancy)
            }
            // Signal redundancy is applied here as a flat doubling, on top of the counted wiring.
            return base.toDouble() * (if (signalRedundant) 2.0 else 1.0)
        }

    /**
     * Distribution boxes occupied by live wiring on the base processors. Returns null when the
     * group is unwired or no box is in use, so callers can fall back to [xdBoxesNeeded].
     */
    val xdBoxesFromWiring: Int?
        get() {
            if (!processorType.usesDistributionBoxes) return null
            val wiring = signalWiring ?: return null
            if (wiring.assignments.isEmpty()) return null

            val baseCount = baseProcessorCount ?: 1
            // Only live assignments on the base processors count, so extra or mirrored processors
            // add no boxes.
            val livePrimary = wiring.livePanelAssignments.filter { it.portID.processorIndex < baseCount }
            if (processorType.usesQDSBoxes) {
                // Each QDS box holds perBox consecutive ports of one processor.
                val perBox = xdPortsPerBox.coerceAtLeast(1)
                // Port numbers start at 1, hence the minus 1. With perBox 4, ports 1 to 4 map to
                // box 0 and port 5 maps to box 1. The set removes duplicates, so its size is the
                // box count.
                val containers = livePrimary.map { "${it.portID.processorIndex}-${(it.portID.portNumber - 1) / perBox}" }.toSet()
                return containers.size.takeIf { it > 0 }
            }
            // Each XD section of a processor is one box.
            val containers = livePrimary
                .map { "${it.portID.processorIndex}-${it.portID.xdSection.rawValue}" }
                .toSet()
            return containers.size.takeIf { it > 0 }
        }

    // ------------------------------------------------------------------
    // Processor-count engine
    // ------------------------------------------------------------------

    /** True when this group uses fill-first distributed processor assignment. */
    val fillFirstEligible: Boolean
        get() = !isEmpty && !isProjector &&
            processorGroupID == null &&
            extraProcessors == 0 &&
            manualCanvasWidth == null &&
            manualCanvasHeight == null &&
            manualCanvasOffsetX == 0 &&
            manualCanvasOffsetY == 0 &&
            canvasSplitRows <= 1 &&
            canvasSplitCols <= 1

    /**
     * Returns null when WiringAutoRouter finds no fill-first zones for this wall.
     */
    private val fillFirstBounds: List<Int>? get() {
        return com.lorlanix.routing.WiringAutoRouter.fillFirstZones(this)?.bounds
    }

    /** Processors needed for this group before extra processors and processor redundancy. */
    val baseProcessorCount: Int?
        get() {
            if (this.isEmpty) return null

            val fillFirstBounds = this.fillFirstBounds
            if (fillFirstBounds != null) {
                // The bounds are cut points between zones, so 2 bounds mean 3 processors.
                return fillFirstBounds.size + 1
            }

            val pxSplit = ceil(totalPixels.toDouble() / processorType.maxTotalPixels).toInt()
            // Here portsNeeded already includes redundancy, and null counts as zero ports.
            val portSplit = ceil((portsNeeded ?: 0.0) / usableProcessorPorts.toDouble()).toInt()
            val widthSplit = ceil(effectiveCanvasWidth.toDouble() / processorType.maxPixelWidth).toInt()
            val heightSplit = ceil(effectiveCanvasHeight.toDouble() / processorType.maxPixelHeight).toInt()

            val isSimplest = portFormula == PortFormula.SIMPLEST
            val axis = resolvedSplitAxis
            val splitZoneRows = if (isSimplest && axis == ProcessorSplitAxis.ROWS) {
                // The row split applies only under SIMPLEST with the ROWS axis. In every other
                // case it stays at 1 and does not limit the count.
                ceil(canvasHeightRows.toDouble() / maxRowsPerProcessorZone).toInt()
            } else {
                1
            }
            val splitZoneCols = if (isSimplest && axis == ProcessorSplitAxis.COLUMNS && canvasWidthPanels > 1) {
                val canvasProcessorPorts =
                    if (signalRedundant) (usableProcessorPorts / 2).coerceAtLeast(1) else usableProcessorPorts
                val ports = maxOf(1, floor(maxPanelsPerPort).toInt())
                val portsPerColumn = ceil(canvasHeightRows.toDouble() / ports).toInt()
                if (portsPerColumn <= 1) {
                    1
                } else {
                    // Example: 8 usable ports and 3 ports per column fit 8 / 3 = 2 columns per
                    // processor, so 9 columns need 5 processors.
                    ceil(
                        canvasWidthPanels.toDouble() /
                            (canvasProcessorPorts / portsPerColumn).coerceAtLeast(1),
                    ).toInt()
                }
            } else {
                1
            }

            // The wall takes whichever limit is largest, and the count is never below 1.
            return maxOf(pxSplit, portSplit, widthSplit, heightSplit, splitZoneRows, splitZoneCols, 1).takeIf { it != 0 }
        }

    /** Which axis AUTO resolves to under the current canvas/limits (Columns wins ties). */
    val resolvedSplitAxis: ProcessorSplitAxis
        get() {
            if (processorSplitAxis != ProcessorSplitAxis.AUTO) return processorSplitAxis
            val widthSplit = ceil(effectiveCanvasWidth.toDouble() / processorType.maxPixelWidth).toInt()
            val heightSplit = ceil(effectiveCanvasHeight.toDouble() / processorType.maxPixelHeight).toInt()
            // Example: a width split of 2 against a height split of 1 gives COLUMNS. Equal splits
            // also give COLUMNS.
            return if (heightSplit > widthSplit) ProcessorSplitAxis.ROWS else ProcessorSplitAxis.COLUMNS
        }

    /** Same as [processorsNeededAlone]. */
    val sx40NeededAlone: Int? get() = processorsNeededAlone

    /** Processors this group needs on its own, including extra processors and redundancy doubling. */
    val processorsNeededAlone: Int?
        get() {
            val base = baseProcessorCount ?: return null
            // Example: a base of 2 plus 1 extra processor is 3, and processor redundancy doubles
            // it to 6.
            return (base + extraProcessors) * (if (processorRedundancy) 2 else 1)
        }

    /** Number of processor zones available on the split axis. */
    val processorColumnZones: Int
        get() = ((baseProcessorCount ?: 1) + extraProcessors).coerceAtLeast(1)

    /** How many panel columns a single processor's zone can hold. */
    val maxColumnsPerProcessorZone: Int
        get() {
            // Signal redundancy halves the ports available per unit, never going below 1.
            val zonePortCap = if (signalRedundant) {
                (processorType.portsPerUnit / 2).coerceAtLeast(1)
            } else {
                processorType.portsPerUnit
            }
            // The upper bound is kept at 1 or more, so coerceIn always gets a valid range. For
            // example, 8 ports on a wall 5 panels wide give 5 columns.
            return zonePortCap.coerceIn(1, widthPanels.coerceAtLeast(1))
        }


    /*
     * Describes a wall of panels in columns and rows driven by one processor type, and works out where
     * the wall is cut into processor zones. Column and row cuts come from valid manual cuts first,
     * then from the fill-first bounds when the split axis matches, and last from even spacing. The
     * display splits then rebuild the column cuts from the live signal wiring whenever fewer
     * processors are actually used than there are zones. The remaining getters give the capacity
     * limits and a readable reason for needing more than one processor.
     */

    /** The N-1 sorted split columns in effect: valid manual cuts (or the legacy single
     *  cut), else the fill-first bounds on the column axis, else cuts spread evenly over
     *  the columns that lie on the canvas. */
    fun effectiveProcessorSplits(): List<Int> {
        val k = processorColumnZones
        // With at most one zone, or a wall one panel wide, there is nowhere to cut.
        if (k <= 1 || widthPanels <= 1) return emptyList()
        // Manual split columns: any in-range column is honored.
        val manual = processorSplitCols
            ?: canvasSplitCol?.let { listOf(it) }
        // Manual cuts apply only when there are exactly k-1 of them and each lies in 1 until
        // widthPanels. They are returned sorted, and duplicate columns are not rejected.
        if (manual != null && manual.size == k - 1
            && manual.all { it in 1 until widthPanels }) return manual.sorted()
        // Column axis: use the fill-first bounds when they give exactly k-1 cuts.
        if (resolvedSplitAxis == ProcessorSplitAxis.COLUMNS && fillFirstBounds != null
            && fillFirstBounds!!.size == k - 1
        ) return fillFirstBounds!!
        // Example: widthPanels 10 and k 3 give [3, 6].
        val even = (1 until k).map { j -> (j * widthPanels / k) }
        val liveCols = (0 until widthPanels).filter { isColumnWithinCanvas(it) }
        // Example: live columns 2..7 (six of them) and k 3 pick indices 2 and 4, giving cuts [4,
        // 6].
        if (liveCols.size > 1) {
            // Spread the cuts evenly over the live columns; an index past them maps to the wall edge.
            return (1 until k).map { j -> liveCols.getOrElse(j * liveCols.size / k) { widthPanels } }
        }
        // Even cuts are used when at most one column lies on the canvas.
        return even
    }

    /** Number of processors the live wiring actually uses, when that is fewer than the
     *  zone count; null otherwise or when the wall is grouped, has extra processors or
     *  has no live wiring. */
    val recabledProcessorCount: Int?
        get() {
            if (processorGroupID != null || extraProcessors > 0) return null
            val zones = processorColumnZones
            if (zones <= 1) return null
            val live = signalWiring?.livePanelAssignments ?: emptyList()
            if (live.isEmpty()) return null
            // Backup processors of a redundant wall don't count as used zones.
            val primary = live.filter { !(processorRedundancy && it.portID.processorIndex >= zones) }
                .ifEmpty { live }
            val used = primary.map { it.portID.processorIndex }.toSet().size
            // Example: 3 zones with live processors {0, 1} give 2; using all 3 gives null.
            return used.takeIf { it < zones }
        }

    /** Split columns as the wiring actually places them: where fewer processors are used
     *  than zones, a cut falls wherever the majority processor of a column changes. */
    fun displayProcessorSplits(): List<Int> {
        val routed = effectiveProcessorSplits()
        if (routed.isEmpty() || processorGroupID != null || extraProcessors > 0) return routed
        val live = signalWiring?.livePanelAssignments ?: emptyList()
        if (live.isEmpty()) return routed
        val zones = processorColumnZones
        val primary = live.filter { !(processorRedundancy && it.portID.processorIndex >= zones) }
            .ifEmpty { live }
        val used = primary.map { it.portID.processorIndex }.toSet()
        // When every zone is wired, or more, the routed cuts stand as they are.
        if (used.size >= zones) return routed
        if (used.size <= 1) return emptyList()
        // (column, processor) for every panel of this wall in the live chains.
        val ownMine = primary.flatMap { a ->
            a.panelChain.filter { it.wallID == id }.map { it.col to a.portID.processorIndex }
        }
        // Majority processor per column.
        val byCol = ownMine.groupBy({ it.first }, { it.second }).mapValues { (_, v) ->
            v.groupingBy { it }.eachCount().maxByOrNull { it.value }!!.key
        }
        var last: Int? = null
        val out = mutableListOf<Int>()
        for (c in 0 until widthPanels) {
            // A column with no wired panel is skipped without resetting last. Example: columns 0-3
            // on processor 0, column 4 unwired and columns 5-9 on processor 1 give [5].
            val p = byCol[c] ?: continue
            if (last != null && p != last) out.add(c)
            last = p
        }
        return out
    }

    /**
     * One more zone than there are display cuts.
     */
    val displayProcessorZones: Int
        get() = displayProcessorSplits().size + 1

    /** Rows one processor zone can drive, from its ports, panels per port and canvas width. */
    val maxRowsPerProcessorZone: Int
        get() {
            // Redundant signalling halves the ports, keeping at least one. Example: 16 ports
            // become 8; maxPanelsPerPort 6.5 gives 6; with a canvas 4 wide that is 2 ports per
            // column, so 12 rows, capped at canvasHeightRows.
            val ports = if (signalRedundant) max(1, usableProcessorPorts / 2) else usableProcessorPorts
            val panelsPerPort = max(1, floor(maxPanelsPerPort).toInt())
            val portsPerColumn = max(1, ports / max(1, canvasWidthPanels))
            return (portsPerColumn * panelsPerPort).coerceIn(1, max(1, canvasHeightRows))
        }

    /** The N-1 sorted split rows in effect: valid manual cuts, else the fill-first bounds
     *  on the row axis, else even row bands. */
    fun effectiveProcessorRowSplits(): List<Int> {
        val k = processorColumnZones
        if (k <= 1 || heightRows <= 1) return emptyList()
        // Manual row splits: any in-range row is honored.
        processorSplitRows?.let { manual ->
            if (manual.size == k - 1
                && manual.all { it in 1 until heightRows }) return manual.sorted()
        }
        if (resolvedSplitAxis == ProcessorSplitAxis.ROWS) {
            // Fill-first bounds are used for rows only when the axis resolved to ROWS, and they
            // are returned in their existing order.
            fillFirstBounds?.takeIf { it.size == k - 1 }?.let { return it }
        }
        // Example: heightRows 9 and k 3 give [3, 6].
        return (1 until k).map { it * heightRows / k }
    }

    /** True when the wall needs more than one processor. */
    val exceedsProcessorCapacity: Boolean
        get() = baseProcessorCount?.let { it > 1 } ?: false

    val processorSplitReason: String?
        get() {
            // No reason is given when the processor count is unknown or is at most one.
            val n = baseProcessorCount ?: return null
            if (n <= 1) return null
            val reasons = mutableListOf<String>()
            (portsFromWiring ?: portsNeeded)?.let {
                if (it > processorType.portsPerUnit)
                    reasons.add("${it.roundToInt()} ports > ${processorType.portsPerUnit} port limit")
            }
            // byPixels is above 1 exactly when totalPixels exceeds the processor's pixel budget.
            val byPixels = ceil(totalPixels.toDouble() / processorType.maxTotalPixels)
            if (byPixels > 1.0) reasons.add("total pixels exceed ${processorType.shortName} budget")
            if (pixelWidth > processorType.maxPixelWidth)
                reasons.add("${pixelWidth}px wide > ${processorType.maxPixelWidth}px raster limit")
            if (pixelHeight > processorType.maxPixelHeight)
                reasons.add("${pixelHeight}px tall > ${processorType.maxPixelHeight}px raster limit")
            // Reasons are joined with a middle dot, and null is returned when none of the limits
            // is exceeded.
            return reasons.joinToString(" · ").ifEmpty { null }
        }

    data class CanvasLogicalRowStats(
        val fullRows: Int,
        val halfRowCount: Int,
        val pixelHeight: Int,
    )
}
