/*
 * Sums port and pixel load over a pool's groups and sizes the processor count from them. The first
 * group's first wall supplies the processor type, the usable ports per unit and the redundancy
 * flag for the whole pool.
 */
package com.lorlanix.models

import java.util.UUID
import kotlin.math.ceil
import kotlin.math.max

data class ProcessorPool(
    val poolID: UUID,
    val groups: List<ProcessorGroup>
) {
    val processorType: ProcessorType
        get() = groups.firstOrNull()?.walls?.firstOrNull()?.processorType ?: ProcessorType.BROMPTON_SX40

    val combinedPorts: Double
        get() = groups.sumOf { it.combinedPortsFromWiring ?: it.combinedPorts }

    val combinedPixels: Int
        get() = groups.sumOf { it.combinedPixels }

    /**
     * Takes the larger of the port-based and pixel-based unit counts, never less than 1, and
     * doubles it when redundancy is on. For example, 10.5 ports at 4 per unit gives 3 and a pixel
     * ratio of 1.2 gives 2, so the result is 3, or 6 with redundancy.
     */
    val unitsNeeded: Int
        get() {
            val proc = processorType
            val portsPerUnit = groups.firstOrNull()?.walls?.firstOrNull()?.usableProcessorPorts ?: proc.portsPerUnit
            val byPorts = ceil(combinedPorts / portsPerUnit).toInt()
            val byPixels = ceil(combinedPixels.toDouble() / proc.maxTotalPixels).toInt()
            val mult = if (groups.firstOrNull()?.walls?.firstOrNull()?.processorRedundancy == true) 2 else 1
            return max(byPorts, max(byPixels, 1)) * mult
        }

    val isOverCapacity: Boolean
        get() {
            val proc = processorType
            return combinedPorts > proc.portsPerUnit || combinedPixels > proc.maxTotalPixels
        }
}
