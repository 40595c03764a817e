/*
 * Serializable circuit record: a random UUID identity, a power phase, an ordered panel chain and
 * optional Y-cable branch chains.
 */
package com.lorlanix.models

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class True1Circuit(
    @Serializable(with = UuidSerializer::class)
    var id: UUID = UUID.randomUUID(),
    var phase: PowerPhase,
    var panelChain: List<PanelCoord> = emptyList(),
    var yCableBranches: List<List<PanelCoord>>? = null
) {
    companion object {
        const val safeWatts = 1920.0
    }
}
