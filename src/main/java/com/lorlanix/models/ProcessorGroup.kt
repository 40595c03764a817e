/*
 * Derives capacity figures for a set of ScreenWall entries that share processors: port counts,
 * pixel totals, canvas extents, distribution boxes, processor counts and split positions. Every
 * figure is a computed getter that is recalculated on each access. Processor, redundancy and
 * canvas settings are read from the first wall, which stands for the whole group. Formula
 * estimates such as combinedPorts and processorsNeeded sit beside counts read from the first
 * wall's signalWiring. processorsNeeded builds on the canvas size and combinedPorts, and
 * baseProcessorCount, effectiveGroupSplits and xdBoxesFromWiringCombined build on processorsNeeded
 * in turn.
 */
package com.lorlanix.models

import com.lorlanix.routing.WiringAutoRouter
import java.util.UUID
import kotlin.math.ceil
import kotlin.math.min

data class ProcessorGroup(
    val groupID: UUID?,
    val walls: List<ScreenWall>,
) {
    /**
     * Uses the router's unified chain count when it returns one. Otherwise it pools MOST_EFFICIENT
     * walls by raw pixels and adds the per-wall portsNeeded of SIMPLEST walls. Coex processors
     * double for SPLIT or SEQUENTIAL; other processors double when signalRedundant is set.
     */
    val combinedPorts: Double get() {
        if (walls.isEmpty()) return 0.0
        val p = walls.first()
        val redundancyMult = if (p.processorType.isCoex) {
            when (p.mxRedundancyMode) {
                MXRedundancyMode.SPLIT, MXRedundancyMode.SEQUENTIAL -> 2.0
                MXRedundancyMode.NONE, MXRedundancyMode.CUSTOM -> 1.0
            }
        } else {
            if (p.signalRedundant) 2.0 else 1.0
        }

        val unified = WiringAutoRouter.unifiedPrimaryChainCount(walls)
        if (unified != null) {
            val eff = unified.toDouble()
            var total = eff * redundancyMult
            if (p.processorType.isCoex && p.mxRedundancyMode == MXRedundancyMode.CUSTOM) {
                // CUSTOM adds one backup per primary chain, capped by the number of valid backups;
                // 5 chains with 3 backups gives 5 + 3 = 8.
                total += min(unified, p.validCustomBackups.size).toDouble()
            }
            return total
        }

        // Empty walls and projector walls are left out of both pools.
        val effWalls = walls.filter { !it.isEmpty && !it.isProjector && it.portFormula == PortFormula.MOST_EFFICIENT }
        val simpleWalls = walls.filter { !it.isEmpty && !it.isProjector && it.portFormula == PortFormula.SIMPLEST }

        var total = 0.0
        if (effWalls.isNotEmpty()) {
            // Pooling lets walls share ports: three walls of 50,000 raw pixels each with a 150,000
            // cap need ceil(150,000/150,000) = 1 port, not one port per wall.
            val combinedRawPixels = effWalls.sumOf { it.widthPanels * it.heightRows * it.pixelsWide * it.pixelsTall }
            val cap = p.maxPixelsPerPort
            // A non-positive cap adds nothing for the efficient walls.
            if (cap > 0) {
                // A pooled set always costs at least one port, even if its pixel total is zero.
                val baseEffPorts = maxOf(1, ceil(combinedRawPixels.toDouble() / cap).toInt())
                total += baseEffPorts * redundancyMult
                if (p.processorType.isCoex && p.mxRedundancyMode == MXRedundancyMode.CUSTOM) {
                    total += min(baseEffPorts, p.validCustomBackups.size).toDouble()
                }
            }
        }
        // Simple walls whose portsNeeded is null add nothing.
        total += simpleWalls.mapNotNull { it.portsNeeded }.sum()
        return total
    }

    /**
     * This is a sum of each wall's own pixels, not the canvas bounding box, and canAccept compares
     * it with the processor limit.
     */
    val combinedPixels: Int get() = walls.sumOf { it.totalPixels }

    val maxSingleWidth: Int get() = walls.maxOfOrNull { it.pixelWidth } ?: 0

    val combinedTotalWidth: Int get() = walls.sumOf { it.pixelWidth }

    /**
     * A manual width on the first wall takes priority, then the canvas remap width. Otherwise it
     * is the bounding span of the non-empty walls: walls at x 0 and x 1920, each 1920 wide, give
     * 3840 - 0 = 3840.
     */
    val canvasPixelWidth: Int get() {
        val w0 = walls.firstOrNull()
        w0?.manualCanvasWidth?.let { return it }
        // Under canvas remap the remapped frame defines the width.
        if (walls.hasCanvasRemap) return walls.canvasRemapPixelWidth
        val active = walls.filter { !it.isEmpty }
        if (active.isEmpty()) return 0
        return active.maxOf { it.groupPanelCol + it.pixelWidth } - active.minOf { it.groupPanelCol }
    }
    /**
     * Same precedence as canvasPixelWidth, applied to rows and heights.
     */
    val canvasPixelHeight: Int get() {
        val w0 = walls.firstOrNull()
        w0?.manualCanvasHeight?.let { return it }
        if (walls.hasCanvasRemap) return walls.canvasRemapPixelHeight
        val active = walls.filter { !it.isEmpty }
        if (active.isEmpty()) return 0
        return active.maxOf { it.groupPanelRow + it.pixelHeight } - active.minOf { it.groupPanelRow }
    }
    val canvasTotalPixels: Int get() = canvasPixelWidth * canvasPixelHeight

    val processorsFromWiring: Int? get() {
        // Empty walls are removed before the router counts live processors.
        val active = walls.filter { !it.isEmpty }
        return WiringAutoRouter.liveProcessorCount(active)
    }

    /** Primary ports counted from the group's signal wiring, not the formula estimate. */
    val combinedPortsFromWiring: Double? get() {
        val p = walls.firstOrNull() ?: return null
        val w = p.signalWiring ?: return null
        if (w.assignments.isEmpty()) return null
        val primary = if (p.processorType.usesHeliosSwitches) {
            w.heliosPrimaryPortCount(p.heliosRedundancyMode, p.heliosPortsPerSwitch)
        } else {
            w.primaryPortCount(p.processorType.usesXDBoxes, p.signalRedundant)
        }
        // The primary count is doubled when the first wall is signalRedundant, so 6 primary ports
        // report 12.0.
        return primary.toDouble() * (if (p.signalRedundant) 2.0 else 1.0)
    }

    /**
     * Distribution boxes used by the live assignments on the group's base
     * processors; null when there is no wiring or no box is used.
     */
    val xdBoxesFromWiringCombined: Int? get() {
        val p = walls.firstOrNull() ?: return null
        if (!p.processorType.usesDistributionBoxes) return null
        val w = p.signalWiring ?: return null
        if (w.assignments.isEmpty()) return null
        val baseTotal = baseProcessorCount
        // Assignments on processor indices at or above baseProcessorCount, the range added by
        // processor redundancy, are not counted.
        val live = w.livePanelAssignments.filter { it.portID.processorIndex < baseTotal }
        if (p.processorType.usesQDSBoxes) {
            val perBox = p.xdPortsPerBox.coerceAtLeast(1)
            // Port numbers start at 1, so with 4 ports per box, ports 1–4 fall in box 0 and ports
            // 5–8 in box 1. The key "0-1" means processor 0, box 1. Distinct keys are counted, and
            // a count of zero becomes null.
            return live.map { "${it.portID.processorIndex}-${(it.portID.portNumber - 1) / perBox}" }
                .toSet().size.takeIf { it > 0 }
        }
        // For other box types, each distinct processor and xdSection pair counts as one box.
        return live.map { "${it.portID.processorIndex}-${it.portID.xdSection.rawValue}" }
            .toSet().size.takeIf { it > 0 }
    }

    val mirrorMode: Boolean get() = walls.firstOrNull()?.groupMirrorMode ?: false
    val unifiedMode: Boolean get() = walls.firstOrNull()?.groupUnifiedMode ?: false

    /**
     * In mirror or unified mode, ports are spread evenly over the estimated processors and rounded
     * up to boxes per processor. Otherwise the per-wall box counts are summed, skipping nulls.
     */
    val xdBoxesNeeded: Int get() {
        val totalEff = combinedPorts
        if (totalEff <= 0) return 0
        val primary = walls.firstOrNull() ?: return 0
        val portsPerBox = if (primary.processorType.usesHeliosSwitches) {
            primary.heliosPortsPerSwitch
        } else {
            primary.processorType.portsPerDistributionBox ?: return 0
        }
        if (portsPerBox <= 0) return 0
        if (mirrorMode || unifiedMode) {
            val p = walls.firstOrNull() ?: return 0
            val redundancy = p.signalRedundant
            val redundancyMult = if (redundancy) 2.0 else 1.0
            // The redundancy is stripped using signalRedundant alone, then truncated to whole
            // ports.
            val baseEffPorts = (totalEff / redundancyMult).toInt()
            val procCount = maxOf(1, ceil(totalEff / p.usableProcessorPorts).toInt())

            if (p.processorType.usesHeliosSwitches) {
                return p.heliosSwitchesForPorts(baseEffPorts, procCount)
            } else {
                var total = 0
                for (i in 0 until procCount) {
                    // This integer partition spreads the ports evenly: 10 ports on 3 processors
                    // gives 3, 3 and 4. With 4 ports per box that is 1 + 1 + 1 = 3 boxes, or 6
                    // when redundant.
                    val pEffPorts = (i + 1) * baseEffPorts / procCount - i * baseEffPorts / procCount
                    if (pEffPorts > 0) {
                        total += ceil(pEffPorts.toDouble() / portsPerBox).toInt() * if (redundancy) 2 else 1
                    }
                }
                return total
            }
        } else {
            return walls.mapNotNull { it.xdBoxesNeeded }.sum()
        }
    }

    val processorsNeeded: Int get() {
        if (walls.isEmpty()) return 0
        val proc = walls.first().processorType
        val portsPerUnit = walls.first().usableProcessorPorts
        val perProcPixels = proc.maxTotalPixels.toDouble()
        val byPixels = ceil(canvasTotalPixels.toDouble() / perProcPixels).toInt()
        val byPorts = ceil(combinedPorts / portsPerUnit).toInt()
        
        // A single wall ignores the canvas checks below and uses its own baseProcessorCount,
        // defaulting to 1, plus extras, doubled under processor redundancy.
        if (walls.size == 1) {
            val baseCount = walls.first().baseProcessorCount ?: 1
            val redundancyMult = if (walls.first().processorRedundancy) 2 else 1
            return (baseCount + walls.first().extraProcessors) * redundancyMult
        }

        val maxPW = proc.maxPixelWidth
        val maxPH = proc.maxPixelHeight

        // The canvas is cut into a grid of zones, each the size of one processor's maximum frame;
        // a 7680×2160 canvas with a 3840×2160 limit gives 2×1 zones.
        val colSplits = maxOf(1, ceil(canvasPixelWidth.toDouble() / maxPW).toInt())
        val rowSplits = maxOf(1, ceil(canvasPixelHeight.toDouble() / maxPH).toInt())
        val remapActiveN = walls.hasCanvasRemap
        // Each non-empty wall becomes one or more rectangles stored as [x1, y1, x2, y2] in canvas
        // pixels.
        val wallRectsN: List<IntArray> = walls.filter { !it.isEmpty }.flatMap { w ->
            val baseX = w.groupPanelCol + w.canvasRemapShiftX
            val split = w.canvasSplitCol
            if (remapActiveN && split != null && split > 0 && split < w.widthPanels) {
                // Split wall: each half occupies its own canvas rectangle.
                val p1W = split * w.pixelsWide
                // A groupCanvasY of 0 is treated as unset and falls back to groupPanelRow.
                val y = if (w.groupCanvasY != 0) w.groupCanvasY else w.groupPanelRow
                val a = intArrayOf(baseX, y, baseX + p1W, y + w.pixelHeight)
                val p2W = (w.widthPanels - split) * w.pixelsWide
                val b = intArrayOf(w.canvasSplitOffsetX, w.canvasSplitOffsetY,
                    w.canvasSplitOffsetX + p2W, w.canvasSplitOffsetY + w.pixelHeight)
                listOf(a, b)
            } else if (remapActiveN) {
                val cy = if (w.groupCanvasY != 0) w.groupCanvasY else w.groupPanelRow
                // A fold into several rows narrows the wall and stacks it: 10 panels in 3 rows is
                // ceil(10/3) = 4 panels wide, 3 wall heights tall, plus 2 row spacings.
                val foldW = if (w.canvasSplitRows > 1) {
                    ceil(w.widthPanels.toDouble() / w.canvasSplitRows).toInt() * w.pixelsWide
                } else {
                    w.pixelWidth
                }
                val foldH = if (w.canvasSplitRows > 1) {
                    (w.pixelHeight * w.canvasSplitRows) +
                        w.canvasRowSpacingY * maxOf(0, w.canvasSplitRows - 1)
                } else {
                    w.pixelHeight
                }
                listOf(intArrayOf(baseX, cy, baseX + foldW, cy + foldH))
            } else {
                listOf(intArrayOf(w.groupPanelCol, w.groupPanelRow,
                    w.groupPanelCol + w.pixelWidth, w.groupPanelRow + w.pixelHeight))
            }
        }
        var occupiedZones = 0
        for (row in 0 until rowSplits) {
            for (col in 0 until colSplits) {
                val zX1 = col * maxPW; val zX2 = (col + 1) * maxPW
                val zY1 = row * maxPH; val zY2 = (row + 1) * maxPH
                // The overlap test is strict, so a wall that only touches a zone edge does not
                // occupy that zone.
                val hasWall = wallRectsN.any { r -> r[0] < zX2 && r[2] > zX1 && r[1] < zY2 && r[3] > zY1 }
                if (hasWall) occupiedZones++
            }
        }
        // The result is the largest of four lower bounds, and extras are added before doubling: a
        // base of 3 plus 1 extra under redundancy gives 8.
        val baseCount = maxOf(occupiedZones, byPixels, byPorts, 1)
        val redundancyMult = if (walls.firstOrNull()?.processorRedundancy == true) 2 else 1
        return (baseCount + (walls.firstOrNull()?.extraProcessors ?: 0)) * redundancyMult
    }

    val sx40sNeeded: Int get() = processorsNeeded

    val baseProcessorCount: Int get() {
        val p = walls.firstOrNull()
        val redundancyMult = if (p?.processorRedundancy == true) 2 else 1
        // This halves processorsNeeded back when redundancy is on, with a floor of 1; an odd total
        // rounds down.
        return if (redundancyMult > 1) maxOf(1, processorsNeeded / redundancyMult) else processorsNeeded
    }

    /**
     * Gives each panel boundary's x offset across the non-empty walls, with the outer canvas edges
     * removed.
     */
    val splitSnapPositions: List<Int> get() {
        val activeWalls = walls.filter { !it.isEmpty }
        // All vertical boundary X offsets (absolute, in group pixel coords).
        val boundaries = activeWalls.flatMap { w ->
            (0..w.widthPanels).map { c -> w.groupPanelCol + c * w.pixelsWide }
        }
        return boundaries.distinct().sorted().filter { it > 0 && it < canvasPixelWidth }
    }

    /**
     * Returns n - 1 cut positions for n base processors. A stored list is used only when it has
     * exactly n - 1 entries, all strictly inside the canvas. Otherwise each even target i·W/n
     * snaps to the nearest panel boundary: W 5760 with n 3 targets 1920 and 3840.
     */
    fun effectiveGroupSplits(): List<Int> {
        val n = baseProcessorCount
        val W = canvasPixelWidth
        if (n <= 1 || W <= 0) return emptyList()
        val primary = walls.firstOrNull { !it.isEmpty } ?: return emptyList()
        
        val list = primary.groupSplitPxList ?: primary.groupSplitPx?.let { listOf(it) }
        if (list != null && list.size == n - 1 && list.all { it > 0 && it < W }) {
            return list.sorted()
        }
        val snaps = splitSnapPositions
        // If two targets snap to the same boundary, distinct leaves fewer than n - 1 cuts.
        return (1 until n).map { i ->
            val target = i.toDouble() * W / n
            snaps.minByOrNull { kotlin.math.abs(it - target) } ?: target.toInt()
        }.distinct().sorted()
    }

    /**
     * Checks against a single processor's usable ports and pixel limit. It uses the first wall's
     * settings, or the candidate's own when the group is empty, and counts a null portsNeeded as
     * 0.
     */
    fun canAccept(wall: ScreenWall): Boolean {
        val proc = walls.firstOrNull()?.processorType ?: wall.processorType
        val portsPerUnit = (walls.firstOrNull() ?: wall).usableProcessorPorts
        val newEffPorts = combinedPorts + (wall.portsNeeded ?: 0.0)
        val newPixels = combinedPixels + wall.totalPixels
        return newEffPorts <= portsPerUnit && newPixels <= proc.maxTotalPixels.toDouble()
    }
}
