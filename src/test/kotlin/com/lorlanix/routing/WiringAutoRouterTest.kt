/*
 * Tests WiringAutoRouter's signal and power routing on walls built in memory, asserting exact
 * port-to-chain assignments, circuit contents and phase loads. The group helper puts two 2×2 walls
 * in one unified processor group, and snake gives the chain each wall is expected to get under
 * BL_COL_MAJOR, so several tests compare against it and its reverse. A last test checks that
 * SignalWiringData's sibling port offset keeps numbering past section D.
 */
package com.lorlanix.routing

import com.lorlanix.models.PanelCoord
import com.lorlanix.models.PowerPhase
import com.lorlanix.models.ProcessorSplitAxis
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.SignalPortAssignment
import com.lorlanix.models.SignalWiringData
import com.lorlanix.models.TileCell
import com.lorlanix.models.XDPortID
import com.lorlanix.models.XDSection
import com.lorlanix.models.WiringRoutingMode
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class WiringAutoRouterTest {

    // Two 2×2 ROE Graphite walls (192×384 px, 320 W) side by side in one unified group on an SX40.
    // At 60 Hz / 10 bit a port carries 252e6 / 600 = 420 000 px; a panel costs 192 × 384 = 73 728 px,
    // so a 2-panel column is 147 456 px: two columns fit a port, a third does not.
    private fun group(redundancy: Boolean, processorRedundancy: Boolean = false): List<ScreenWall> {
        // One shared group ID puts both walls in the same processor group; groupPanelCol 384 is
        // the first wall's width (2 × 192 px), so the second wall sits flush to its right.
        val gid = UUID.randomUUID()
        return listOf(0, 384).map { x ->
            ScreenWall(
                widthPanels = 2, heightRows = 2, processorGroupID = gid,
                groupUnifiedMode = true, groupPanelCol = x,
                redundancy = redundancy, cdRedundancy = false, processorRedundancy = processorRedundancy,
            )
        }
    }

    // Column-major from the bottom left: each column bottom-up, the second column snaking back.
    private fun snake(w: ScreenWall) =
        listOf(PanelCoord(0, 1, w.id), PanelCoord(0, 0, w.id), PanelCoord(1, 0, w.id), PanelCoord(1, 1, w.id))

    @Test
    fun signalRoutingOfATwoWallGroupFillsOnePortPerTwoColumns() {
        val walls = group(redundancy = false)
        // The group has four columns and a port takes two, so the chains split at the wall
        // boundary: ports A1 and A2 on processor 0, one wall each.
        val data = WiringAutoRouter.autoRouteSignal(walls, WiringRoutingMode.BL_COL_MAJOR)
        assertEquals(
            listOf(XDPortID(0, XDSection.A, 1) to snake(walls[0]), XDPortID(0, XDSection.A, 2) to snake(walls[1])),
            data.assignments.map { it.portID to it.panelChain },
        )
        // Expected to equal the number of primary chains asserted above.
        assertEquals(2, WiringAutoRouter.unifiedPrimaryChainCount(walls))
    }

    @Test
    fun signalAndProcessorRedundancyAddReversedBackups() {
        val walls = group(redundancy = true, processorRedundancy = true)
        val a = snake(walls[0]); val b = snake(walls[1])
        val data = WiringAutoRouter.autoRouteSignal(walls, WiringRoutingMode.BL_COL_MAJOR)
        // Each chain's section A port is followed by its section B port carrying the same panels
        // reversed, and all of processor 0's ports come before processor 1's.
        assertEquals(
            listOf(
                XDPortID(0, XDSection.A, 1) to a, XDPortID(0, XDSection.B, 1) to a.reversed(),
                XDPortID(0, XDSection.A, 2) to b, XDPortID(0, XDSection.B, 2) to b.reversed(),
                // The backup processor (index 1) carries every chain from the other end.
                XDPortID(1, XDSection.A, 1) to a.reversed(), XDPortID(1, XDSection.B, 1) to a,
                XDPortID(1, XDSection.A, 2) to b.reversed(), XDPortID(1, XDSection.B, 2) to b,
            ),
            data.assignments.map { it.portID to it.panelChain },
        )
    }

    @Test
    fun powerRoutingPacksWholeColumnsIntoCircuitsAndSumsPhaseLoads() {
        // Each 2-panel column draws 2 × 320 = 640 W; a third column would make 1920 W, over 1300,
        // so column 2 starts a second circuit.
        val wall = ScreenWall(widthPanels = 3, heightRows = 2)
        // 1300 W holds two 640 W columns per circuit.
        val data = WiringAutoRouter.autoRoutePower(listOf(wall), circuitWatts = 1300.0)
        assertEquals(1, data.distros.size)
        val circuits = data.distros[0].socapexOutputs[0].circuits
        fun p(c: Int, r: Int) = PanelCoord(c, r, wall.id)
        assertEquals(listOf(p(0, 0), p(0, 1), p(1, 0), p(1, 1)), circuits[0].panelChain)
        assertEquals(listOf(p(2, 0), p(2, 1)), circuits[1].panelChain)
        // A circuit that holds whole columns needs no Y-cable branches.
        assertNull(circuits[0].yCableBranches)
        // Consecutive circuits take successive phases, X then Y.
        assertEquals(listOf(PowerPhase.X, PowerPhase.Y), circuits.take(2).map { it.phase })
        // Both circuits sit on the first Socapex output; the later outputs carry no panels.
        assertEquals(0, data.distros[0].socapexOutputs.drop(1).sumOf { s -> s.circuits.sumOf { it.panelChain.size } })
        // The triple is the X, Y and Z load: 4 × 320 = 1280 W on X, 2 × 320 = 640 W on Y, nothing
        // on Z.
        assertEquals(Triple(1280.0, 640.0, 0.0), WiringAutoRouter.phaseLoads(data, listOf(wall)))
    }

    @Test
    fun rowSplitProcessorsPastTheSplitsRouteNoPanelTwice() {
        // One row split by rows over more processors than the row count, so some processors lie
        // past the splits.
        val wall = ScreenWall(
            widthPanels = 2, heightRows = 1, processorSplitAxis = ProcessorSplitAxis.ROWS,
            extraProcessors = 2, redundancy = false, processorRedundancy = false,
        )
        val chains = WiringAutoRouter.autoRouteSignal(listOf(wall), WiringRoutingMode.BL_COL_MAJOR)
            .assignments.flatMap { it.panelChain }
        // Any panel routed twice would make the distinct list shorter than the full one.
        assertEquals(chains.distinct(), chains)
    }

    @Test
    fun nonUnifiedGroupWithNoRoutablePanelRoutesNothing() {
        val gid = UUID.randomUUID()
        // All four cells of each 2×2 wall are disabled, so no panel is left to route.
        val cells = setOf(TileCell(0, 0), TileCell(0, 1), TileCell(1, 0), TileCell(1, 1))
        val walls = listOf(0, 384).map { x ->
            ScreenWall(
                widthPanels = 2, heightRows = 2, processorGroupID = gid, groupUnifiedMode = false,
                groupPanelCol = x, extraProcessors = 1, disabledTiles = cells,
            )
        }
        // The router returns an empty assignment list here rather than failing.
        assertEquals(emptyList(), WiringAutoRouter.autoRouteSignal(walls, WiringRoutingMode.BL_COL_MAJOR).assignments)
    }

    @Test
    fun siblingOffsetPastSectionDKeepsCounting() {
        val w = UUID.randomUUID()
        val data = SignalWiringData(listOf(SignalPortAssignment(XDPortID(0, XDSection.D, 10), listOf(PanelCoord(0, 0, w)))))
        // With an offset of 1 the port number goes from 10 to 11 and stays in section D.
        assertEquals(XDPortID(0, XDSection.D, 11), data.withSiblingPortOffset(1, usesXDBoxes = true).assignments.single().portID)
    }
}
