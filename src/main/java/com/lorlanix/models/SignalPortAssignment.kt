/*
 * Serializable record linking one port ID to its ordered list of panel coordinates.
 */
package com.lorlanix.models

import kotlinx.serialization.Serializable

@Serializable
data class SignalPortAssignment(
    var portID: XDPortID,
    var panelChain: List<PanelCoord>
)
