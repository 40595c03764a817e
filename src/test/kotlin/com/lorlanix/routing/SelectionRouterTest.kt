/*
 * Checks SelectionRouter.routeSignal on a 3 × 2 wall with no redundancy. A selected column is cut
 * out of the port chain that held it and rewired onto the next free port, while the other
 * assignments stay as they were.
 */
package com.lorlanix.routing

import com.lorlanix.models.PanelCoord
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.SignalPortAssignment
import com.lorlanix.models.SignalWiringData
import com.lorlanix.models.WiringRoutingMode
import com.lorlanix.models.XDPortID
import com.lorlanix.models.XDSection
import kotlin.test.Test
import kotlin.test.assertEquals

class SelectionRouterTest {

    @Test
    fun reroutingASelectionMovesItToTheNextFreePortAndKeepsTheRest() {
        val wall = ScreenWall(widthPanels = 3, heightRows = 2, redundancy = false, cdRedundancy = false)
        fun p(c: Int, r: Int) = PanelCoord(c, r, wall.id)
        val a1 = XDPortID(0, XDSection.A, 1); val a2 = XDPortID(0, XDSection.A, 2)
        // A1 carries column 0 bottom-up. A2 carries column 1 bottom-up, then column 2 top-down.
        // Selecting column 2 leaves A2 with column 1 only.
        val wiring = SignalWiringData(listOf(
            SignalPortAssignment(a1, listOf(p(0, 1), p(0, 0))),
            SignalPortAssignment(a2, listOf(p(1, 1), p(1, 0), p(2, 0), p(2, 1))),
        ))
        val out = SelectionRouter.routeSignal(
            listOf(wall), wall, wiring, setOf(p(2, 0), p(2, 1)), WiringRoutingMode.BL_COL_MAJOR,
        )
        assertEquals(
            listOf(
                a1 to listOf(p(0, 1), p(0, 0)),
                a2 to listOf(p(1, 1), p(1, 0)),
                // Bottom-left column-major: the selected column runs bottom-up on free port A3.
                XDPortID(0, XDSection.A, 3) to listOf(p(2, 1), p(2, 0)),
            ),
            out.assignments.map { it.portID to it.panelChain },
        )
    }
}
