package com.lorlanix.ui.exports.pdf

import com.lorlanix.models.ProcessorConfig
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.processorGroupKey
import com.lorlanix.routing.WiringAutoRouter

/**
 * Build the processor-number lookup for one content-page group. The lookup maps an
 * index to its processor number, using the group's first non-empty wall, a base of at
 * least 1, the given [offset] and [configs], and whether the spec
 * [com.lorlanix.models.ProcessorType] has `backupGetsOwnProcessorNumber` set.
 */
fun pdfProcNumberFor(
    group: List<ScreenWall>,
    offset: Int,
    configs: List<ProcessorConfig>,
): (Int) -> Double {
    val primary = group.firstOrNull { !it.isEmpty }
    val gk = primary?.let { processorGroupKey(it.subgroupID, it.processorGroupID, it.id) }
    // Empty walls are dropped before counting, and the count is raised to at least 1, so an
    // all-empty group still numbers from a base of 1.
    val base = maxOf(1, WiringAutoRouter.baseProcessorCount(group.filter { !it.isEmpty }))
    // With no non-empty wall this is false and the group key stays null.
    val backupOwnNumber = primary?.processorType?.backupGetsOwnProcessorNumber ?: false
    // The returned function captures these values, so later changes to the walls don't alter its
    // numbering.
    return { idx -> procNumberAt(backupOwnNumber, base, gk, offset, configs, idx) }
}
