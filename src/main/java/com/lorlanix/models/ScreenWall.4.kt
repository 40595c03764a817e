/*
 * Serializable model of one screen wall, holding its grid size, half-row flags, product, power and
 * signal settings, redundancy, canvas and processor splits, and overlay offsets and scales, all as
 * mutable properties with defaults. The derived members below read only the grid size, the
 * half-row flags and the product. They work out the fractional panel height, whether a half row
 * really exists, a whole-row copy of the wall, and whether top and bottom fixtures overlap.
 * groupCanvasCrop is @Transient, so it is left out when serializing and falls back to null on
 * decode.
 */
package com.lorlanix.models

import kotlin.ranges.coerceAtLeast
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * As a data class, equals, hashCode and copy cover every constructor property, groupCanvasCrop
 * included. copy is shallow, so copies share the same mutable lists and sets.
 */
@Serializable
data class ScreenWall(
    var widthColumns: Int = 2,
    var heightRows: Int = 2,
    var firstRowHalf: Boolean = false,
    var lastRowHalf: Boolean = false,
    var product: ProductType = ProductType.AURA_INDOOR_2_5MM,
    var powerWattFormula: PowerWattFormula = PowerWattFormula.TYPICAL,
    var powerPortFormula: PortFormula = PortFormula.DUMB_RUN,
    var powerYCableEnabled: Boolean = false,
    var roundedCorners: Boolean = false,
    var selectedSpecialFixtures: MutableList<String> = mutableListOf(),
    var cornerTiles: Set<CornerPosition> = mutableSetOf(),
    var triangleTiles: Set<TrianglePosition> = mutableSetOf(),
    var bigTriangleTiles: Set<BigTrianglePosition> = mutableSetOf(),
    var placedFixtures: MutableList<PlacedFixture> = mutableListOf(),
    var disabledTiles: MutableSet<TileCell> = mutableSetOf(),
    var halfTiles: MutableSet<HalfTile> = mutableSetOf(),
    var hangGapMode: HangGapMode? = null,
    var curveAngles: MutableList<Double> = mutableListOf(),
    var customSpec: CustomProduct? = null,
    /** When not null, linked to a catalog product. */
    var catalogProductId: String? = null,
    var catalogSpecOverride: CustomProduct? = null,
    var projectorSpec: ProjectorSpec? = null,
    var redundancy: Boolean = false,
    var cdRedundancy: Boolean = false,
    var processorRedundancy: Boolean = false,
    var brightnessPercent: Double = 0.0,
    var rigging: RiggingMethod = RiggingMethod.HANG,
    var colorIndex: Int = 0,
    var groupMirrorMode: Boolean = false,
    var groupUnifiedMode: Boolean = false,
    var groupUnifiedPower: Boolean = false,
    var groupPanelCol: Int = 0,
    var groupPanelRow: Int = 0,
    var producerPanelCol: Int = 0,
    var producerPanelRow: Int = 0,
    var producerPositionInitialized: Boolean = false,
    var previzOrientation: PrevizOrientation = PrevizOrientation.VERTICAL,
    var groupCanvasY: Int = 0,
    var canvasSplitCol: Int? = null,
    var processorSplitCols: List<Int>? = null,
    var processorSplitAxis: ProcessorSplitAxis = ProcessorSplitAxis.NONE,
    var processorSplitRows: List<Int>? = null,
    var canvasSplitOffsetX: Int = 0,
    var canvasSplitOffsetY: Int = 0,
    var groupSplitPx: Int? = null,
    var groupSplitPxList: List<Int>? = null,
    var canvasRemapContentMode: CanvasRemapContentMode = CanvasRemapContentMode.NONE,
    var canvasSplitRows: Int = 0,
    var canvasRowSpacingY: Int = 0,
    var canvasSplitCols: Int = 0,
    var canvasColSpacingX: Int = 0,
    var canvasRemapSectionColors: Boolean = false,
    var canvasRemapShiftX: Int = 0,
    /** Extra processor in addition to the number required. */
    var extraProcessors: Int = 0,
    var screenPowerStandard: PowerStandard? = null,
    var manualCanvasWidth: Int? = null,
    var manualCanvasHeight: Int? = null,
    var manualCanvasOffsetX: Int = 0,
    var manualCanvasOffsetY: Int = 0,
    var savedCanvasOverride: SavedCanvasOverride? = null,
    @Transient
    val groupCanvasCrop: CanvasCrop? = null,

    var signalWiring: SignalWiringData? = null,
    var powerWiring: PowerWiringData? = null,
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

}
