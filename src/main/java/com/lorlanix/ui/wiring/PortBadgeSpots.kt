package com.lorlanix.ui.wiring

import com.lorlanix.models.PanelCoord
import com.lorlanix.models.SignalPortAssignment
import com.lorlanix.models.XDSection
import kotlin.math.abs

/**
 * Assign each port's badge a resting position on its source tile (the tile of
 * `panelChain.first()`). A lone badge sits at the tile centre; when several badges
 * share a source they are spread along the tile's height, centred on the tile, and
 * shrunk so the whole column still fits the tile (≤ [badgeRadius]). The column's
 * direction follows the incoming feed runs on the same wall.
 *
 * Pure and geometry-only (no Compose types).
 * Assignments with no `panelChain`, or whose source tile has no centre, get `null`.
 */
fun portBadgeSpots(
    assignments: List<SignalPortAssignment>,
    center: (PanelCoord) -> Pair<Float, Float>?,
    tileSize: (PanelCoord) -> Pair<Float, Float>?,
    badgeRadius: Float,
): List<PortBadgeSpot?> {
    val spots = arrayOfNulls<PortBadgeSpot>(assignments.size)
    // B/D ports rank after the others; ties keep assignment order.
    val order = assignments.indices.sortedWith(
        compareBy({ rank(assignments[it]) }, { it }),
    )
    // Distinct non-empty panel chains in rank order, then only those spanning at least
    // two tiles.
    val seen = LinkedHashSet<Set<PanelCoord>>()
    // Deduplicating by tile set means two chains visiting the same tiles in different orders count
    // once; the first in rank order wins.
    val allMain = order.map { assignments[it].panelChain }
        .filter { it.isNotEmpty() && seen.add(it.toSet()) }
    val mainRuns = allMain.filter { it.size >= 2 }
    // One stacked column per source tile, in the order each tile first appears.
    order.groupBy { assignments[it].panelChain.firstOrNull() }.forEach { (seed, members) ->
        seed ?: return@forEach
        val (tcx, tcy) = center(seed) ?: return@forEach
        if (members.size == 1) {
            spots[members[0]] = PortBadgeSpot(tcx, tcy, 1f)
            return@forEach
        }
        var flowSign = 1f
        // Arrival vector (upstream tile → next tile) of the same-wall run whose first tile
        // is nearest this one, by squared distance (no sqrt).
        val arrival = mainRuns
            .filter { it[0].wallID == seed.wallID }
            .mapNotNull { run ->
                val a = center(run[0]) ?: return@mapNotNull null
                val b = center(run[1]) ?: return@mapNotNull null
                ((a.first - tcx) * (a.first - tcx) + (a.second - tcy) * (a.second - tcy)) to
                    ((b.first - a.first) to (b.second - a.second))
            }
            .minByOrNull { it.first }?.second
        // The negated comparison also rejects NaN components, and a zero vertical component gives
        // no direction, so both fall through to the Y-based fallback.
        if (arrival == null || !(abs(arrival.second) >= abs(arrival.first)) || arrival.second == 0f) {
            // No vertical arrival run: take the direction from the first seed Y and the
            // last differing seed Y among this wall's runs.
            val ys = allMain
                .filter { it[0].wallID == seed.wallID }
                .mapNotNull { center(it[0])?.second }
            val firstY = ys.firstOrNull()
            // Skipping values equal to firstY means a wall whose seeds all share one Y leaves
            // flowSign at 1.
            val lastY = ys.lastOrNull { it != firstY }
            if (firstY != null && lastY != null) {
                flowSign = if (lastY > firstY) 1f else -1f
            }
        } else {
            flowSign = if (arrival.second > 0f) 1f else -1f
        }
        // A tile without a known size falls back to a square just wide enough for one full badge.
        val (tw, th) = tileSize(seed) ?: (badgeRadius * 2f to badgeRadius * 2f)
        val along = th
        val across = tw
        val n = members.size
        // Equal spacing along the tile height. Radius is shrunk so the whole column still
        // fits the tile: within its slot and within the tile width.
        val step = along / n.toFloat()
        // For example, a tile 40 high with 4 badges gives step 10, so the radius is at most 4.6
        // even if badgeRadius is larger.
        val radius = minOf(badgeRadius, step * 0.46f, across * 0.46f)
        // A zero or negative badgeRadius would divide badly, so scale stays 1.
        val scale = if (badgeRadius > 0f) radius / badgeRadius else 1f
        members.forEachIndexed { slot, i ->
            // (n-1)/2 - slot runs symmetrically from + to − half-spans along the flow axis.
            val off = ((n - 1) / 2f - slot) * step
            // Y is subtracted, so with flowSign 1 the first-ranked slot sits highest on screen.
            spots[i] = PortBadgeSpot(tcx, tcy - flowSign * off, scale)
        }
    }
    return spots.toList()
}

private fun rank(a: SignalPortAssignment): Int =
    when (a.portID.xdSection) {
        XDSection.B, XDSection.D -> 1
        else -> 0
    }
