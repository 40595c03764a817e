/*
 * Models one display wall, a grid of panels or projectors, and derives its pixel size, physical
 * size, power, weight, brightness and curve limits from the chosen product type. Most properties
 * are getters that switch on product: CUSTOM reads customSpec, PROJECTOR reads projectorSpec or
 * gives zeros, and other types read the enum, with catalogSpecOverride replacing some values.
 * Nothing is cached, so every read reflects the current fields. Fixture blocking, split-row
 * mapping and corner-width limits are worked out from the tile sets, the grid size and the curve
 * detents.
 */
package com.lorlanix.models

import androidx.compose.runtime.internal.StabilityInferred
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.serialization.Serializable

@Serializable
@StabilityInferred(parameters = 0)
class ScreenWall {
    /**
     * Grid size in columns and rows; the fixture checks use widthPanels - 1 and heightRows - 1 as
     * the last column and row indexes.
     */
    var widthPanels: Int = 12
    var heightRows: Int = 8
    var product: ProductType = ProductType.ROE_CB8_PRO
    var cornerTiles: Set<CornerPosition> = emptySet()
    var triangleTiles: Set<TrianglePosition> = emptySet()
    var bigTriangleTiles: Set<BigTrianglePosition> = emptySet()
    var curveAngles: List<Double> = emptyList()
    /**
     * Read only when product is CUSTOM; catalogSpecOverride is read only for other non-projector
     * products.
     */
    var customSpec: CustomProduct? = null
    var catalogProductId: String? = null
    var catalogSpecOverride: CustomProduct? = null
    var projectorSpec: ProjectorSpec? = null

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

    var groupMirrorMode: Boolean = false
    var groupUnifiedMode: Boolean = false
    // Group offset in pixels.
    var groupPanelCol: Int = 0
    var groupPanelRow: Int = 0

    val isSingleRasterGroup: Boolean get() = groupMirrorMode || groupUnifiedMode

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
        get() = !isEmpty() && !isProjector &&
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

}
