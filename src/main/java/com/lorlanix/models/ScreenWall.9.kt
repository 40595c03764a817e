/*
 * Models one screen wall's processor and signal settings and derives hardware counts from them.
 * basePrimaryPorts is the root value: portsNeeded adds redundancy to it, xdBoxesNeeded turns it
 * into boxes or switches, and baseProcessorCount uses portsNeeded as one of several limits.
 * portsFromWiring and xdBoxesFromWiring count from the live signalWiring instead. All of these
 * getters recompute from the mutable fields on every read, so nothing is cached. When
 * WiringAutoRouter returns fill-first zones for the wall, those zones replace the formula path for
 * both the box count and the processor count.
 */
package com.lorlanix.models

import java.util.UUID
import kotlin.math.ceil
import kotlin.math.floor
import kotlinx.serialization.Serializable

/**
 * Serializable data class whose var fields hold the user's choices. Every count below is a
 * computed getter, so the counts are not part of the serialized form.
 */
@Serializable
data class ScreenWall(
    var widthPanels: Int = 0,
    var processorType: ProcessorType = ProcessorType.MEGAPIXEL_HELIOS,
    var processorGroupID: UUID? = null,
    var portFormula: PortFormula = PortFormula.MOST_EFFICIENT,
    var heliosRedundancyMode: HeliosRedundancyMode = HeliosRedundancyMode.NONE,
    var mxRedundancyMode: MXRedundancyMode = MXRedundancyMode.NONE,
    var redundancy: Boolean = false,
    var cdRedundancy: Boolean = false,
    var processorRedundancy: Boolean = false,
    var processorSplitAxis: ProcessorSplitAxis = ProcessorSplitAxis.AUTO,
    var canvasSplitRows: Int = 0,
    var canvasSplitCols: Int = 0,
    var extraProcessors: Int = 0,
    var manualCanvasWidth: Int? = null,
    var manualCanvasHeight: Int? = null,
    var manualCanvasOffsetX: Int = 0,
    var manualCanvasOffsetY: Int = 0,
    var signalWiring: SignalWiringData? = null,
) {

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
    private fun getFillFirstBounds(): List<Int>? {
        return com.lorlanix.routing.WiringAutoRouter.fillFirstZones(this)?.bounds
    }

    /** Processors needed for this group before extra processors and processor redundancy. */
    val baseProcessorCount: Int?
        get() {
            if (this.isEmpty) return null

            val fillFirstBounds = getFillFirstBounds()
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

}
