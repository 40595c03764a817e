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
package com.lorlanix.models

import com.lorlanix.routing.CurveGeometry
import com.lorlanix.routing.curveGeometry
import com.lorlanix.routing.curveGeometryIntra
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a serialized form may omit any of them. All fields are var except
 * groupCanvasCrop, which can change only through copy.
 */
@Serializable
data class ScreenWall(
    var widthPanels: Int = 6,
    var heightRows: Int = 3,
    var product: ProductType = ProductType.INFILITY,
    var cornerTiles: Set<CornerPosition> = emptySet(),
    var triangleTiles: Set<TrianglePosition> = emptySet(),
    var bigTriangleTiles: Set<BigTrianglePosition> = emptySet(),
    var curveAngles: List<Double> = emptyList(),
    var customSpec: CustomProduct? = null,
    var catalogSpecOverride: CustomProduct? = null,
    var projectorSpec: ProjectorSpec? = null,
    var canvasSplitRows: Int = 1,
    var canvasRowSpacingY: Int = 0,
    var canvasSplitCols: Int = 1,
    var canvasColSpacingX: Int = 0,
    var manualCanvasWidth: Int? = null,
    var manualCanvasHeight: Int? = null,
    var manualCanvasOffsetX: Int = 0,
    var manualCanvasOffsetY: Int = 0,
    val groupCanvasCrop: CanvasCrop? = null
) {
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
                perSeamAnglesDeg = curveAngles,
            )
            else -> curveGeometry(
                panelWidthMM = panelWidthMM,
                perSeamAnglesDeg = curveAngles,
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
        val (fullCorners, _) = getRemovedTileCounts(this)
        val fullSingles = getSingleHalfTileCount(this)
        return widthPanels * fullRows - fullCorners - fullSingles
    }

    val halfTileCount: Int get() {
        if (!supportsHalfPanel) return 0
        val (_, halfCorners) = getRemovedTileCounts(this)
        val halfSingles = getSingleHalfTileCount(this)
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

    val totalPixels: Int get() = if (isEmpty) 0 else {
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
    }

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

    /** Panel columns/rows in the active canvas. With a manual width or a group
     *  crop, columns are counted by the per-cell geometry test. */
    val canvasWidthPanels: Int
        get() {
            // A manual offset alone does not trigger the per-column count, so all columns are
            // reported.
            if (manualCanvasWidth == null && groupCanvasCrop == null) return widthPanels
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

}
