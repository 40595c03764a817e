package com.lorlanix.models

import java.util.UUID
import kotlinx.serialization.Serializable

/** One Socapex output; make() seeds it with 6 True1 circuits. */
@Serializable
data class SocapexOutput(
    @Serializable(with = UuidSerializer::class)
    var id: UUID = UUID.randomUUID(),
    var label: String,
    var circuits: List<True1Circuit>,
    /** True if this SOC was added by the user. */
    var isManuallyAdded: Boolean = false
) {
    /**
     * Sums chain lengths over all circuits, so a panel listed twice counts twice.
     */
    val totalPanels: Int get() = circuits.sumOf { it.panelChain.size }

    companion object {
        /**
         * socapexIndex is zero-based: 0 yields label "SOC 1".
         */
        fun make(socapexIndex: Int): SocapexOutput {
            // Circuit numbers passed to forCircuit run 1 to 6.
            val circuits = (1..6).map {
                True1Circuit(phase = PowerPhase.forCircuit(it))
            }
            return SocapexOutput(
                label = "SOC ${socapexIndex + 1}",
                circuits = circuits
            )
        }
    }
}
