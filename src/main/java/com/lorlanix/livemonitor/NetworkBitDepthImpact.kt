package com.lorlanix.livemonitor

import com.lorlanix.models.BitDepth
import com.lorlanix.models.ProcessorConfig
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.defaultProcessorIps
import com.lorlanix.models.deriveProcessorUnits
import com.lorlanix.models.resolvedProcessorIp
import com.lorlanix.routing.WiringAutoRouter

/**
 * Bit depth of a given width keeping the same ULL flag. Widths other than 8 and 12 map to 10 bit.
 */
internal fun bitDepthFor(bits: Int, current: BitDepth): BitDepth = when (bits) {
    // Any width other than 8 or 12, such as 16 or 0, yields the 10-bit variant.
    8 -> if (current.isULL) BitDepth.BIT8_ULL else BitDepth.BIT8
    12 -> if (current.isULL) BitDepth.BIT12_ULL else BitDepth.BIT12
    else -> if (current.isULL) BitDepth.BIT10_ULL else BitDepth.BIT10
}

/**
 * The screen groups currently driven by the processor whose resolved IP is [ip], with
 * their processor count now and after a colour change to [bits].
 *
 * Every wall of a ProcessorGroup collapses to one entry, so the list reads per screen group,
 * not per physical wall.
 */
internal fun networkBitDepthImpact(
    walls: List<ScreenWall>,
    configs: List<ProcessorConfig>,
    ip: String,
    bits: Int,
): List<BitDepthScreenImpact> {
    val units = deriveProcessorUnits(walls, configs)
    val defaults = defaultProcessorIps(units)
    // The IP is trimmed before matching, so surrounding spaces in the argument still find the
    // unit; no matching unit gives an empty list.
    val unit = units.firstOrNull { resolvedProcessorIp(it, configs, defaults) == ip.trim() } ?: return emptyList()
    val byId = walls.associateBy { it.id }
    // Screens whose wall id is not among the walls are dropped.
    return unit.screens.mapNotNull { byId[it.wallID] }
        .map { wall ->
            wall.processorGroupID?.let { gid ->
                walls.filter { it.processorGroupID == gid && !it.isEmpty && !it.isProjector }
            } ?: listOf(wall)
        }
        .distinctBy { group -> group.map { it.id }.toSet() }
        .map { group ->
            val representative = group.first()
            // Only the bit depth changes on each copy, and every wall keeps its ULL flag, so the
            // two counts differ by colour depth alone.
            val changed = group.map { it.copy(bitDepth = bitDepthFor(bits, it.bitDepth)) }
            BitDepthScreenImpact(
                screenName = if (group.size > 1 && representative.groupName.isNotBlank()) {
                    // A multi-wall group is shown under its group name; a blank group name falls
                    // back to the first wall's own name.
                    representative.groupName
                } else {
                    representative.name
                },
                processorsNow = WiringAutoRouter.baseProcessorCount(group),
                processorsAtNewDepth = WiringAutoRouter.baseProcessorCount(changed),
            )
        }
}
