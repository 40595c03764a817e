/*
 * Converts a Helios switch and port to an XD port on the same processor and back, with switch N
 * taking the Nth of sections A–H; the XD form also backs signal port assignments.
 */
package com.lorlanix.models

// MARK: - Helios port ID
// Switch numbers start at 1 and map onto XD sections A–H.

data class HeliosPortID(val processorIndex: Int, val switchNum: Int, val portNumber: Int) {
    /** Switch N, Port M */
    val displayLabel: String get() = "Switch $switchNum Port $portNumber"
    /** S1P1 format */
    val shortLabel: String get() = "S${switchNum}P${portNumber}"

    fun toXDPortID(): XDPortID {
        val sections = listOf(XDSection.A, XDSection.B, XDSection.C, XDSection.D, XDSection.E, XDSection.F, XDSection.G, XDSection.H)
        // Out-of-range switches are clamped, not rejected: switch 0 maps to A and switch 12 to H,
        // so converting back yields switch 8.
        val section = sections[(switchNum - 1).coerceIn(0, 7)]
        return XDPortID(processorIndex, section, portNumber)
    }

    fun makeAssignment(panelChain: List<PanelCoord>): SignalPortAssignment =
        SignalPortAssignment(toXDPortID(), panelChain)

    companion object {
        fun from(portID: XDPortID): HeliosPortID? {
            val sections = listOf(XDSection.A, XDSection.B, XDSection.C, XDSection.D, XDSection.E, XDSection.F, XDSection.G, XDSection.H)
            val idx = sections.indexOf(portID.xdSection)
            // Returns null when the section is not one of A–H.
            if (idx < 0) return null
            return HeliosPortID(portID.processorIndex, idx + 1, portID.portNumber)
        }
    }
}
