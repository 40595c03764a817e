package com.lorlanix.routing

import com.lorlanix.models.HeliosPortID
import com.lorlanix.models.HeliosRedundancyMode
import com.lorlanix.models.PanelCoord
import com.lorlanix.models.ProcessorType
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.WiringRoutingMode
import com.lorlanix.models.XDPortID
import com.lorlanix.models.XDSection
import kotlin.math.max

class WiringAutoRouter {

    /** Y-cable chunks pairing adjacent columns. A pair is fed together, row by row
     *  within [wattBudget], unless some row of the pair alone exceeds the budget;
     *  then each column of the pair is stacked alone. A trailing unpaired column
     *  is stacked alone as well. */
    private fun simpleYCableChunks(
        columnGroups: List<List<PanelCoord>>,
        wallMap: Map<String, ScreenWall>,
        wattBudget: Double,
        brightnessMultiplier: Double = 1.0
    ): List<YCableChunk> {
        // The multiplier is floored at 0.01 so a zero or negative brightness never zeroes or flips
        // the wattage.
        val mult = max(0.01, brightnessMultiplier)
        val chunks = mutableListOf<YCableChunk>()
        var i = 0
        while (i < columnGroups.size) {
            val a = columnGroups[i]
            val b = columnGroups.getOrNull(i + 1)
            if (b == null) {
                chunks += yCableStackAlone(wattBudget, wallMap, mult, a)
                i++
                continue
            }
            // When any row of the pair would overload the budget on its own,
            // the two columns stand alone instead.
            val depth = maxOf(a.size, b.size)
            // Checked over the deeper column's length; yCableRowWatts is called with rows past the
            // end of the shorter column.
            val pairOverloads = (0 until depth).any { r ->
                yCableRowWatts(wallMap, mult, a, r) +
                    yCableRowWatts(wallMap, mult, b, r) > wattBudget
            }
            if (pairOverloads) {
                chunks += yCableStackAlone(wattBudget, wallMap, mult, a)
                chunks += yCableStackAlone(wattBudget, wallMap, mult, b)
                i += 2
                continue
            }
            // Stack the pair down row by row, starting a new chunk when the
            // combined rows would exceed the budget; a shorter column simply
            // stops contributing once it runs out.
            var r = 0
            while (r < a.size || r < b.size) {
                val legA = mutableListOf<PanelCoord>()
                val legB = mutableListOf<PanelCoord>()
                var rowsW = 0.0
                var taken = false
                while (r < a.size || r < b.size) {
                    val cost = yCableRowWatts(wallMap, mult, a, r) +
                        yCableRowWatts(wallMap, mult, b, r)
                    // A chunk always takes its first row even when that row alone is over budget,
                    // so the loop always advances r.
                    if ((legA.isNotEmpty() || legB.isNotEmpty()) &&
                        rowsW + cost > wattBudget) break
                    taken = true
                    a.getOrNull(r)?.let { legA += it }
                    b.getOrNull(r)?.let { legB += it }
                    rowsW += cost
                    r++
                }
                if (!taken) break // defensive: the first row of a chunk is always taken
                chunks += YCableChunk(
                    listOf(legA, legB).filter { it.isNotEmpty() }
                )
            }
            // Both columns of the pair are consumed, so a third column starts the next pair.
            i += 2
        }
        return chunks
    }

    /** Largest Y-cable branch count of any circuit across [walls], at least 2. */
    fun yCableLegsOf(walls: List<ScreenWall>): Int {
        val most = walls.maxOfOrNull { w ->
            w.powerWiring?.distros
                ?.flatMap { it.socapexOutputs }
                ?.flatMap { it.circuits }
                ?.maxOfOrNull { it.yCableBranches?.size ?: 0 } ?: 0
        } ?: 0
        // Walls with no power wiring or no Y-cable branches count as 0, so the result is never
        // below 2.
        return max(2, most)
    }

    /** Non-empty columns taken [legs] at a time; each group is one Y-cable with one leg per column. */
    private fun wholeColumnYCableChunks(
        columnGroups: List<List<PanelCoord>>,
        legs: Int
    ): List<YCableChunk> =
        columnGroups.filter { it.isNotEmpty() }.chunked(legs).map { YCableChunk(it) }

    /** Greedy pack of all panels, in column order, into circuits within [wattBudget]. */
    private fun greedyPanelPackWatts(
        columnGroups: List<List<PanelCoord>>,
        wallMap: Map<String, ScreenWall>,
        wattBudget: Double,
        brightnessMultiplier: Double = 1.0
    ): List<List<PanelCoord>> {
        val mult = max(0.01, brightnessMultiplier)
        val chunks = mutableListOf<List<PanelCoord>>()
        var current = mutableListOf<PanelCoord>()
        var currentWatts = 0.0
        val allPanels = columnGroups.flatten()
        for (panel in allPanels) {
            val coord = greedyPanelWatts(wallMap, mult, panel)
            // Same greedy rule as per column, but over the flattened panel list, so one circuit
            // can run across a column boundary.
            if (current.isNotEmpty() && currentWatts + coord > wattBudget) {
                chunks.add(current)
                current = mutableListOf()
                currentWatts = 0.0
            }
            current.add(panel)
            currentWatts += coord
        }
        if (current.isNotEmpty()) chunks.add(current)
        return chunks
    }

    /**
     * Column-based circuit packing. When the heaviest column already exceeds
     * [wattBudget], every column is split on its own, greedily at the budget.
     * Otherwise whole columns are grouped, as many per circuit as the heaviest
     * column fits into the budget.
     */
    private fun simpleColumnChunksWatts(
        columnGroups: List<List<PanelCoord>>,
        wallMap: Map<String, ScreenWall>,
        wattBudget: Double,
        brightnessMultiplier: Double = 1.0
    ): List<List<PanelCoord>> {
        val mult = max(0.01, brightnessMultiplier)
        // With no columns this is 0.0, which takes the whole-column path and returns an empty
        // list.
        val maxColWatts = columnGroups.maxOfOrNull { columnGroupWatts(wallMap, mult, it) } ?: 0.0
        if (maxColWatts > wattBudget) {
            // A column exceeds the budget: split every column on its own,
            // each column starting on a fresh circuit.
            val chunks = mutableListOf<List<PanelCoord>>()
            for (col in columnGroups) {
                var current = mutableListOf<PanelCoord>()
                var currentWatts = 0.0
                for (panel in col) {
                    val coord = columnPanelWatts(wallMap, mult, panel)
                    if (current.isNotEmpty() && currentWatts + coord > wattBudget) {
                        // Close the circuit before adding a panel that would push it over budget;
                        // a panel heavier than the budget still gets a circuit of its own, since
                        // an empty circuit always takes one.
                        chunks.add(current); current = mutableListOf(); currentWatts = 0.0
                    }
                    current.add(panel); currentWatts += coord
                }
                if (current.isNotEmpty()) chunks.add(current)
            }
            return chunks
        }
        // Otherwise whole columns pack together so vertical bars stay contiguous.
        val perCircuit = if (maxColWatts > 0.0) {
            // Whole columns per circuit, sized by the heaviest column so every group fits: budget
            // 1000 W with the heaviest column at 300 W gives 3 columns per circuit.
            max(1, (wattBudget / maxColWatts).toInt())
        } else max(1, columnGroups.size)
        return columnGroups.chunked(perCircuit) { it.flatten() }
    }

    /** Panels in column-major order, as routed with [WiringRoutingMode.TL_COL_MAJOR]. */
    fun columnMajorPanels(walls: List<ScreenWall>): List<PanelCoord> =
        routedPanels(walls, WiringRoutingMode.TL_COL_MAJOR)

    // ── Helios switch port sequences ─────────────────────────────────────────

    fun makeHeliosPortSequence(
        processorCount: Int = 1,
        portsPerSwitch: Int = 12,
        primaryOnly: Boolean = false
    ): List<HeliosPortID> {
        val seq = mutableListOf<HeliosPortID>()
        // Port count per switch is kept within 1..12; a value outside that range is clamped, not
        // rejected.
        val ppsw = portsPerSwitch.coerceIn(1, 12)
        // Primary-only keeps the odd switches 1, 3, 5, 7; these are the primaries that
        // SEAMLESS_SWITCH pairs with the even switch above.
        val switches = if (primaryOnly) (1..8 step 2) else (1..8)
        for (pi in 0 until processorCount) {
            for (sw in switches) {
                for (port in 1..ppsw) {
                    seq.add(HeliosPortID(pi, sw, port))
                }
            }
        }
        return seq
    }

    /** The backup switch port for a primary Helios port, or null when the wall's
     *  redundancy has no switch-local backup. SEAMLESS_SWITCH uses the other switch
     *  of the same odd/even pair, on the same port; TILE_LINK uses the port in the
     *  other half of the same switch. DUAL_HELIOS and NONE return null. */
    fun heliosBackupPortID(primary: HeliosPortID, wall: ScreenWall): HeliosPortID? =
        when (wall.heliosRedundancyMode) {
            HeliosRedundancyMode.SEAMLESS_SWITCH ->
                if (primary.switchNum % 2 == 1)
                    primary.copy(switchNum = primary.switchNum + 1)
                else
                    primary.copy(switchNum = primary.switchNum - 1)
            HeliosRedundancyMode.TILE_LINK -> {
                // Half is at least 1, so a wall with fewer than 2 ports per switch still gets a
                // different port number; with 12 ports, port 3 maps to 9 and 9 to 3.
                val half = (wall.heliosPortsPerSwitch / 2).coerceAtLeast(1)
                if (primary.portNumber <= half)
                    primary.copy(portNumber = primary.portNumber + half)
                else
                    primary.copy(portNumber = primary.portNumber - half)
            }
            HeliosRedundancyMode.NONE, HeliosRedundancyMode.DUAL_HELIOS -> null
        }

    // ── Generic signal port sequences ────────────────────────────────────────

    fun makeSignalPortSequence(
        processorType: ProcessorType,
        processorCount: Int
    ): List<XDPortID> {
        val seq = mutableListOf<XDPortID>()
        val xdSections = listOf(XDSection.A, XDSection.B, XDSection.C, XDSection.D)
        for (pi in 0 until processorCount) {
            // XD-box processors expose 40 ports, sections A to D at 10 each; other types list
            // portsPerUnit ports, all in section A.
            if (processorType.usesXDBoxes) {
                for (section in xdSections) {
                    for (port in 1..10) {
                        seq.add(XDPortID(pi, section, port))
                    }
                }
            } else {
                for (port in 1..processorType.portsPerUnit) {
                    seq.add(XDPortID(pi, XDSection.A, port))
                }
            }
        }
        return seq
    }

    // ── XD port sequences ────────────────────────────────────────────────────

    /** Primary-only port sequence (sections A and C, ports 1-10 each). */
    private fun makePrimaryPortSequence(processorCount: Int): List<XDPortID> {
        val seq = mutableListOf<XDPortID>()
        for (pi in 0 until processorCount) {
            // Sections A and C only, 20 ports per processor.
            for (section in listOf(XDSection.A, XDSection.C)) {
                for (port in 1..10) {
                    seq.add(XDPortID(pi, section, port))
                }
            }
        }
        return seq
    }

}
