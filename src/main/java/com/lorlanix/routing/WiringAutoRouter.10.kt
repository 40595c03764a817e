package com.lorlanix.routing

import com.lorlanix.models.PanelCoord
import com.lorlanix.models.PortFormula
import com.lorlanix.models.PowerDistro
import com.lorlanix.models.ProcessorType
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.SignalPortAssignment
import com.lorlanix.models.SocapexOutput
import com.lorlanix.models.True1Circuit
import com.lorlanix.models.UllCabling
import com.lorlanix.models.WiringRoutingMode
import com.lorlanix.models.rowSpanPx

/**
 * Wiring assignment — what LED panels plug into which port, in what order.
 * Deterministic: identical inputs → identical output.
 */
object WiringAutoRouter {

    // ── Fill-first multi-zone ──────────────────────────────────────────────────

    /** Port count for Most efficient wiring without mutating wall state (fill-first probe). */
    private fun fillFirstZonesPrimaryPorts(
        proc: ProcessorType,
        assigner: (List<List<PanelCoord>>, Int, Boolean, MutableList<SignalPortAssignment>) -> Unit,
        mode: WiringRoutingMode,
        zoneColumns: List<List<PanelCoord>>,
        widthPx: Int,
        heightPx: Int,
    ): Int? {
        if (widthPx > proc.maxPixelWidth || heightPx > proc.maxPixelHeight) return null
        // Multiplied as Long so a large width times height cannot overflow Int before the compare.
        if (widthPx.toLong() * heightPx > proc.maxTotalPixels) return null
        val scratch = mutableListOf<SignalPortAssignment>()
        assigner(zoneColumns, 0, mode.isColumnMajor(), scratch)
        val wired = scratch.flatMap { it.panelChain }.toHashSet()
        // Any panel left unwired means the zone cannot be served in one pass, which is treated the
        // same as exceeding the pixel limits.
        if (!zoneColumns.all { col -> col.all { it in wired } }) return null
        // Counts distinct panel sets, so two assignments carrying the same panels count as one
        // port.
        return scratch.map { it.panelChain.toSet() }.distinct().size
    }

    /** Contiguous zone slices along columns or rows. */
    private fun fillFirstZonesGreedy(
        units: Int,
        zonePorts: (Int, Int) -> Int?,
    ): Pair<List<Int>, List<Int>>? {
        val bounds = mutableListOf<Int>()
        val ports = mutableListOf<Int>()
        var a = 0
        while (a < units) {
            var b = a + 1
            // A single unit that fails the probe makes the whole split impossible, so the result
            // is null rather than a partial layout.
            var p = zonePorts(a, b) ?: return null
            // Widens the zone one unit at a time while it still fits; the first failing width
            // stops growth, so zones are greedy, not balanced.
            while (b < units) {
                val next = zonePorts(a, b + 1) ?: break
                b++
                p = next
            }
            // Bounds hold only interior cut points: with units 5 split as [0,3) and [3,5), bounds
            // is [3] and ports has two entries.
            if (b < units) bounds.add(b)
            ports.add(p)
            a = b
        }
        return bounds to ports
    }

    private fun fillFirstZonesBandPorts(
        wall: ScreenWall,
        columnGroups: List<List<PanelCoord>>,
        proc: ProcessorType,
        assigner: (List<List<PanelCoord>>, Int, Boolean, MutableList<SignalPortAssignment>) -> Unit,
        mode: WiringRoutingMode,
        r0: Int,
        r1: Int,
    ): Int? {
        val band = columnGroups.map { col ->
            col.filter { it.row >= r0 && (r1 >= wall.heightRows || it.row < r1) }
        }.filter { it.isNotEmpty() }
        return fillFirstZonesPrimaryPorts(proc, assigner, mode, band,
            wall.pixelWidth, rowSpanPx(wall, r0, r1))
    }

    private fun fillFirstZonesColumnPorts(
        columnGroups: List<List<PanelCoord>>,
        wall: ScreenWall,
        proc: ProcessorType,
        assigner: (List<List<PanelCoord>>, Int, Boolean, MutableList<SignalPortAssignment>) -> Unit,
        mode: WiringRoutingMode,
        c0: Int,
        c1: Int,
    ): Int? =
        fillFirstZonesPrimaryPorts(proc, assigner, mode, columnGroups.subList(c0, c1),
            (c1 - c0) * wall.pixelsWide, wall.pixelHeight)

    // ── Shared helpers ─────────────────────────────────────────────────────────

    /**
     * Returns per-port panel chains (pixel-budget packing) for the given wall.
     * With ULL active, uses heliosUllChains.
     * When [useMostEff] is true, uses greedyPanelPackPixels (column-major) or
     * greedyPanelPackPixelsRowMajor (row-major) to minimise the number of ports.
     * When [useMostEff] is false, uses the simple pack (alternating direction).
     */
    private fun autoRouteSignalMirrorBuildChains(
        mode: WiringRoutingMode, primary: ScreenWall, pixelBudget: Int,
        useMostEff: Boolean, wall: ScreenWall,
    ): List<List<PanelCoord>> {
        val wm = mapOf(wall.id.toString() to wall)
        val cols = panelsByColumn(listOf(wall), mode)
        return when {
            // ULL takes precedence over the useMostEff choice whenever the primary wall has it
            // active.
            primary.ullActive ->
                heliosUllChains(
                    cols,
                    wm,
                    pixelBudget,
                    interleaved = primary.ullEffectiveCabling == UllCabling.INTERLEAVED,
                )
            useMostEff && mode.isColumnMajor() ->
                greedyPanelPackPixels(cols, wm, pixelBudget)
            useMostEff ->
                greedyPanelPackPixelsRowMajor(cols, wm, pixelBudget)
            mode.isColumnMajor() ->
                greedyColumnGroupsPixels(cols, wm, pixelBudget).map { pc ->
                    pc.toMutableList().also { c -> for (i in c.indices) if (i % 2 == 1) c[i] = c[i].reversed() }.flatten()
                }
            else ->
                rowMajorPortGroups(cols, wm, pixelBudget).groups.map { pc ->
                    pc.toMutableList().also { c -> for (i in c.indices) if (i % 2 == 1) c[i] = c[i].reversed() }.flatten()
                }
        }
    }

    private fun autoRoutePowerPlaceChunk(
        circuitIdx: kotlin.jvm.internal.Ref.IntRef,
        socIdx: kotlin.jvm.internal.Ref.IntRef,
        distroIdx: kotlin.jvm.internal.Ref.IntRef,
        distros: MutableList<PowerDistro>,
        branches: List<List<PanelCoord>>,
    ) {
        // Each socapex output holds 6 circuits; the seventh chunk rolls over to circuit 0 of the
        // next socapex.
        if (circuitIdx.element >= 6) { circuitIdx.element = 0; socIdx.element++ }
        // Each distro holds 8 socapex outputs; past that a new distro is appended and indexed, so
        // the list grows on demand and never wraps back to an earlier distro.
        if (socIdx.element >= 8) { socIdx.element = 0; distroIdx.element++; distros.add(PowerDistro.make(distroIdx.element)) }
        val soc = distros[distroIdx.element].socapexOutputs[socIdx.element]
        // A chunk with several branches keeps them separately (Y-cable legs); a single-branch
        // chunk stores null so plain circuits carry only the flat chain.
        val circuit = soc.circuits[circuitIdx.element].copy(
            panelChain = branches.flatten(),
            branches = if (branches.size > 1) branches else null,
        )
        distros[distroIdx.element] = distros[distroIdx.element].copy(
            socapexOutputs = distros[distroIdx.element].socapexOutputs.toMutableList().also {
                // The distro, socapex list and circuit list are all rebuilt as copies; only the
                // list entry in distros is replaced.
                it[socIdx.element] = soc.copy(circuits = soc.circuits.toMutableList().also { c -> c[circuitIdx.element] = circuit })
            }
        )
        // The indices are left pointing at the next free slot, so rollover happens lazily on the
        // following call rather than right after the last slot fills.
        circuitIdx.element++
    }

    private fun autoRoutePowerRouteChunks(
        primary: ScreenWall,
        yCableLegs: Int,
        wattBudget: Double,
        brightnessMultiplier: Double,
        circuitIdx: kotlin.jvm.internal.Ref.IntRef,
        socIdx: kotlin.jvm.internal.Ref.IntRef,
        distroIdx: kotlin.jvm.internal.Ref.IntRef,
        distros: MutableList<PowerDistro>,
        columnGroups: List<List<PanelCoord>>,
        wallMap: Map<String, ScreenWall>,
    ) {
        // Each entry holds the branches of one circuit.
        val chunks: List<List<List<PanelCoord>>> = when {
            // More than two legs always uses whole-column chunks, regardless of the port formula.
            primary.powerYCableEnabled && yCableLegs > 2 ->
                wholeColumnYCableChunks(columnGroups, yCableLegs).map { it.branches }
            primary.powerYCableEnabled -> when (primary.powerPortFormula) {
                PortFormula.MOST_EFFICIENT ->
                    yCableMostEfficientChunks(columnGroups, wallMap, wattBudget, brightnessMultiplier)
                        .map { it.branches }
                PortFormula.SIMPLEST ->
                    simpleYCableChunks(columnGroups, wallMap, wattBudget, brightnessMultiplier)
                        .map { it.branches }
            }
            else -> when (primary.powerPortFormula) {
                PortFormula.MOST_EFFICIENT ->
                    greedyPanelPackWatts(columnGroups, wallMap, wattBudget, brightnessMultiplier)
                        .map { listOf(it) }
                PortFormula.SIMPLEST ->
                    simpleColumnChunksWatts(columnGroups, wallMap, wattBudget, brightnessMultiplier)
                        .map { listOf(it) }
            }
        }
        // Chunks are placed in order, so circuit numbering follows the chunking order.
        for (c in chunks) {
            autoRoutePowerPlaceChunk(circuitIdx, socIdx, distroIdx, distros, c)
        }
    }

    // ── Sort key helpers ───────────────────────────────────────────────────────

    private fun routedPanelsColumnKey(mode: WiringRoutingMode, a: RoutedPanelsAbsPanel): Comparable<*> =
        if (mode.startLeft) a.absCol else -a.absCol

    private fun routedPanelsRowKey(mode: WiringRoutingMode, a: RoutedPanelsAbsPanel): Comparable<*> =
        if (mode.startTop) a.absRow else -a.absRow

    private fun routedPanelsRowKeyAlt(mode: WiringRoutingMode, a: RoutedPanelsAbsPanel): Comparable<*> =
        if (mode.startTop) a.absRow else -a.absRow

    private fun routedPanelsColumnKeyAlt(mode: WiringRoutingMode, a: RoutedPanelsAbsPanel): Comparable<*> =
        if (mode.startLeft) a.absCol else -a.absCol

    private fun panelsByColumnColumnKey(mode: WiringRoutingMode, a: PanelsByColumnAbsPanel): Comparable<*> =
        if (mode.startLeft) a.absCol else -a.absCol

    private fun panelsByColumnRowKey(mode: WiringRoutingMode, a: PanelsByColumnAbsPanel): Comparable<*> =
        if (mode.startTop) a.absRow else -a.absRow

    private fun panelsByRowRowKey(mode: WiringRoutingMode, a: PanelsByRowAbsPanel): Comparable<*> =
        if (mode.startTop) a.absRow else -a.absRow

    private fun panelsByRowColumnKey(mode: WiringRoutingMode, a: PanelsByRowAbsPanel): Comparable<*> =
        if (mode.startLeft) a.absCol else -a.absCol

    private fun greedyColumnGroupsPixelsPanelPx(
        wallMap: Map<String, ScreenWall>,
        fullRasterSlots: Boolean,
        c: PanelCoord,
    ): Int {
        val w = wallMap[c.wallID.toString()] ?: return 0
        // Full raster slots charge the whole panel area instead of the per-coordinate port cost;
        // an unknown wall costs 0.
        return if (fullRasterSlots) w.pixelsWide * w.pixelsTall else portCostPx(w, c)
    }

    private fun greedyColumnGroupsColumnPixels(
        wallMap: Map<String, ScreenWall>,
        fullRasterSlots: Boolean,
        col: List<PanelCoord>,
    ): Int = col.sumOf { c -> greedyColumnGroupsPixelsPanelPx(wallMap, fullRasterSlots, c) }

    private fun heliosUllChainsPanelPx(wallMap: Map<String, ScreenWall>, c: PanelCoord): Int {
        val w = wallMap[c.wallID.toString()] ?: return 0
        return portCostPx(w, c)
    }

    private fun rowSlicesHeightKey(wallMap: Map<String, ScreenWall>, p: PanelCoord): Int {
        // Heights are in half-panel units: a full row counts 2 and a half-height or companion row
        // counts 1; an unknown wall assumes full rows.
        val w = wallMap[p.wallID.toString()] ?: return p.row * 2
        var y = 0
        for (r in 0 until p.row) {
            val half =
                if (w.isCompanionRow(r, p.col)) true
                else w.isHalfHeightPanel(w.logicalRow(r, p.col) ?: r, p.col)
            y += if (half) 1 else 2
        }
        // The editor row offset is doubled so it shares the same half-unit scale.
        return w.editorPanelRow * 2 + y
    }

    private fun greedyPackOrderedPixelsPanelPx(wallMap: Map<String, ScreenWall>, coord: PanelCoord): Int {
        val wall = wallMap[coord.wallID.toString()] ?: return 0
        return portCostPx(wall, coord)
    }

    internal fun rowMajorPortGroupsPanelPx(
        wallMap: Map<String, ScreenWall>,
        fullRasterSlots: Boolean,
        c: PanelCoord,
    ): Int {
        val w = wallMap[c.wallID.toString()] ?: return 0
        return if (fullRasterSlots) w.pixelsWide * w.pixelsTall else portCostPx(w, c)
    }

    /** Moves the pending group into [result] and resets the running pixel count. */
    private fun rowByRowPortGroupsFlush(
        current: kotlin.jvm.internal.Ref.ObjectRef<List<List<PanelCoord>>>,
        result: MutableList<List<List<PanelCoord>>>,
        curPx: kotlin.jvm.internal.Ref.IntRef,
    ) {
        // An empty group is never added, so repeated flushes do not create empty ports.
        if (current.element.isNotEmpty()) {
            // A copy is stored before current is replaced, so later appends cannot change the
            // saved group.
            result.add(current.element.toList())
            current.element = mutableListOf()
            curPx.element = 0
        }
    }

    private fun splitBalancedBranchesPanelW(
        wallMap: Map<String, ScreenWall>,
        multiplier: Double,
        c: PanelCoord,
    ) = panelWattsOf(c, wallMap) * multiplier

}
