/*
 * Describes a wall of panels in columns and rows driven by one processor type, and works out where
 * the wall is cut into processor zones. Column and row cuts come from valid manual cuts first,
 * then from the fill-first bounds when the split axis matches, and last from even spacing. The
 * display splits then rebuild the column cuts from the live signal wiring whenever fewer
 * processors are actually used than there are zones. The remaining getters give the capacity
 * limits and a readable reason for needing more than one processor.
 */
package com.lorlanix.models

import java.util.UUID
import kotlinx.serialization.Serializable
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt

@Serializable
data class ScreenWall(
    val id: UUID = UUID.randomUUID(),
    var widthPanels: Int,
    var heightRows: Int,
    var processorType: ProcessorType,
    /** Processor group this wall is assigned to, if any. */
    var processorGroupID: UUID? = null,
    /** Run this wall with redundant processors (backup processors follow the primary zones). */
    var processorRedundancy: Boolean = false,
    /** Legacy single-cut manual split, used when [processorSplitCols] is null. */
    var canvasSplitCol: Int? = null,
    /**
     * Manual processor split columns. null = auto-suggest (see [effectiveProcessorSplits]).
     * A set with the wrong count or a column outside 1 until widthPanels falls back to
     * the suggestion.
     */
    var processorSplitCols: List<Int>? = null,
    /**
     * Manual processor split rows. null = auto-suggest (see [effectiveProcessorRowSplits]).
     * A set with the wrong count or a row outside 1 until heightRows falls back to
     * the suggestion.
     */
    var processorSplitRows: List<Int>? = null,
    /** Extra processors added to this wall beyond the computed count. */
    var extraProcessors: Int = 0,
    /** Signal wiring of this wall; null = not wired. */
    var signalWiring: SignalWiringData? = null
) {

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
}
