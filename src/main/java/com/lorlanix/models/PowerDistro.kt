/*
 * Models a distro as a list of SOCAPEX outputs whose panel counts sum to its total; the companion
 * builds a default distro from a zero-based index.
 */
package com.lorlanix.models

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Power distribution unit made up of SOCAPEX outputs.
 */

@Serializable
data class PowerDistro(
    @Serializable(with = UuidSerializer::class)
    var id: UUID = UUID.randomUUID(),
    var label: String,
    var socapexOutputs: List<SocapexOutput>,
) {
    /**
     * Recomputed on each read, so it follows changes to socapexOutputs.
     */
    val totalPanels: Int get() = socapexOutputs.sumOf { it.totalPanels }

    companion object {
        const val socapexCount = 8
        const val circuitsPerSocapex = 6

        fun make(distroIndex: Int): PowerDistro {
            val socs = (0 until socapexCount).map { SocapexOutput.make(it) }
            // Label is one-based: index 0 gives "Distro 1".
            return PowerDistro(
                label = "Distro ${distroIndex + 1}",
                socapexOutputs = socs,
            )
        }

        /** Safe working watts for a whole distro. */
        val safeWatts: Double get() = 92160.0

    }
}
