package com.lorlanix.gear

import com.lorlanix.models.RiggingMethod
import com.lorlanix.models.ScreenWall
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.sqrt

class GearCalculator(
    private val contextWalls: List<ScreenWall>
) {
    /** Rig families a wall can belong to. */
    private enum class RigFamily { GP, GP_HALF, CB, BO }

    /**
     * Classify a wall's rig family, or null if it belongs to none.
     * Half-height GP is checked first, then GP, CB and BO.
     */
    private fun rigFamily(w: ScreenWall): RigFamily? {
        // Half-height GP must be tested before GP so a wall found by both lookups is classed as
        // GP_HALF.
        if (getGpH().any { it.id == w.id }) return RigFamily.GP_HALF
        if (getGp().any { it.id == w.id })  return RigFamily.GP
        if (getCb().any { it.id == w.id })  return RigFamily.CB
        if (getBoAll().any { it.id == w.id })  return RigFamily.BO
        return null
    }

    private fun getTotalLateralTubes(): Int = getStackWalls().sumOf { lateralTubes(it) }

    // ─── Ballast + rig-structure weight per wall

    /** Stack-bottom height above the floor, metres — highest top of the walls directly below. */
    private fun stackBottomM(w: ScreenWall, depth: Int = 0): Double {
        // Depth cap stops runaway recursion if walls in a group point at each other as "below";
        // past 12 levels the bottom counts as the floor.
        if (depth > 12) return 0.0
        val groupID = w.processorGroupID ?: return 0.0
        // Find other walls in the same group that are directly below
        return contextWalls
            .filter { n -> n.id != w.id && !n.isEmpty && !n.isProjector && n.processorGroupID == groupID &&
                           n.groupPanelRow == w.groupPanelRow + w.pixelHeight &&
                           n.groupPanelCol < w.groupPanelCol + w.pixelWidth &&
                           n.groupPanelCol + n.pixelWidth > w.groupPanelCol }
            .maxOfOrNull { n -> stackBottomM(n, depth + 1) + n.heightPanels * n.panelHeightM }
            ?: 0.0
    }

    /** Panel, structure, cable and ballast loads for one wall. */
    fun wallLoads(w: ScreenWall): WallLoads {
        if (w.isEmpty || w.isProjector) return WallLoads.ZERO
        val kg = 2.20462
        val panelsLbs = w.panelWeightLbs
        val cableLbs = w.cableWeightLbs + w.processingWeightLbs
        // Walls outside every rig family carry panel and cable weight only, with no structure or
        // ballast.
        val family = rigFamily(w) ?: return WallLoads(panelsLbs, 0.0, cableLbs, 0.0, 0)

        // Hanging walls need top bars only and no ballast, so the stacked-structure path is
        // skipped.
        if (w.rigging == RiggingMethod.HANGING) {
            val runs = topBarRuns(w)
            val topBarKg = when (family) {
                RigFamily.GP, RigFamily.GP_HALF -> wallLoadsBars(runs, 8.4, 5.0)
                RigFamily.CB -> wallLoadsBars(runs, 9.0, 4.5)
                RigFamily.BO -> wallLoadsBars(runs, 7.70, 5.0)
            }
            return WallLoads(panelsLbs, topBarKg * kg, cableLbs, 0.0, 0)
        }

        val structureKg = stackStructureKg(w, family)
        val group = unifiedStackMembers(w)
        // Walls in a unified group of more than one share the group's ballast; otherwise the wall
        // is ballasted alone.
        val (ballastLbs, bags) = if (group.size > 1) {
            unifiedShare(w, group)
        } else {
            val lbs = standaloneBallastKg(w, family) * kg
            lbs to bagsFor(lbs, floorBaseTruss(w))
        }
        return WallLoads(panelsLbs, structureKg * kg, cableLbs, ballastLbs, bags)
    }

    /** Rig-structure weight for one stacked wall, in KG. */
    private fun stackStructureKg(w: ScreenWall, family: RigFamily): Double {
        val cols = bottomRiggedColumns(w)
        val baseBarKg = when (family) {
            RigFamily.GP, RigFamily.GP_HALF -> stackStructureKgPairs(cols, 8.7, 5.4)
            RigFamily.CB -> floorBaseBars(w) * 4.8
            RigFamily.BO -> stackStructureKgPairs(cols, 11.90, 7.70)
        }
        val bridges = rearBridges(w)

        return baseBarKg +
                floorBaseTruss(w)  * 6.2 +
                rearTruss1m(w)     * 4.6 +
                rearTrussHalf(w)   * 3.0 +
                bridges            * 1.0 +
                (if (family == RigFamily.CB) bridges * 0.5 else 0.0) +
                lateralTubes(w)    * 2.9
    }

    /** Rigging-ballast mass for ONE wall standing alone, in KG. */
    private fun standaloneBallastKg(w: ScreenWall, family: RigFamily): Double {
        val wI = w.widthPanels * w.panelWidthM
        val hI = heightM(w)
        val bottom = stackBottomM(w)
        val panelsKg = w.panelWeightLbs / 2.20462
        val rigKg = stackStructureKg(w, family)
        return BallastModel.ballastKg(wI, hI, bottom, panelsKg, rigKg)
    }

    /** 50 lb bag count for a ballast weight, spread evenly over the floor-base trusses if any. */
    private fun bagsFor(lbs: Double, trusses: Int): Int {
        if (lbs <= 0.0) return 0
        // With trusses, bags are rounded up per truss so every truss carries the same count.
        // Example: 260 lb on 2 trusses → 130/50 = 2.6 → 3 each → 6 bags. The 1e-9 keeps exact
        // multiples such as 100 lb from rounding up to an extra bag.
        if (trusses > 0) return trusses * ceil(lbs / trusses / 50.0 - 1e-9).toInt()
        return ceil(lbs / 50.0 - 1e-9).toInt()
    }

    /** Stacked walls sharing the wall's unified processor group, or just the wall itself. */
    private fun unifiedStackMembers(w: ScreenWall): List<ScreenWall> {
        val groupID = w.processorGroupID ?: return listOf(w)
        if (!w.groupUnifiedMode) return listOf(w)
        val members = contextWalls
            .filter { it.processorGroupID == groupID && it.groupUnifiedMode && !it.isEmpty &&
                      !it.isProjector && it.rigging != RiggingMethod.HANGING && rigFamily(it) != null }
        // A wall filtered out of its own group (hanging, or no rig family) is ballasted alone
        // instead of taking a share.
        return if (members.any { it.id == w.id }) members else listOf(w)
    }

    /**
     * Ballast for a unified group, split between members in proportion to their
     * standalone ballast; bags are apportioned by largest remainder.
     */
    private fun unifiedShare(w: ScreenWall, group: List<ScreenWall>): Pair<Double, Int> {
        val kg = 2.20462
        var backKg = 0.0
        var momentKgm = 0.0
        var panelsKg = 0.0
        var structKg = 0.0
        for (m in group) {
            val family = rigFamily(m)!!
            val width = m.widthPanels * m.panelWidthM
            val bottom = stackBottomM(m)
            backKg += BallastModel.backKg(width, heightM(m), bottom)
            // The moment is converted to kilogram-metres by ×1000 / 9.81, matching the kg terms it
            // is combined with.
            momentKgm += width * BallastModel.momentPerMetre(bottom, bottom + heightM(m)) * 1000 / 9.81
            panelsKg += m.panelWeightLbs / kg
            structKg += stackStructureKg(m, family)
        }
        // Front ballast is clamped at zero: when panel and structure weight already outweigh 1.5×
        // the overturning moment, only the back ballast remains.
        val frontKg = Math.max(0.0, (1.5 * momentKgm - 0.84 * panelsKg - 0.212 * structKg) / 0.837)
        val groupLbs = (backKg + frontKg) * kg
        val groupBags = bagsFor(groupLbs, group.sumOf { floorBaseTruss(it) })

        // Share = mass × fractional stack proportion
        val aloneKg = group.map { standaloneBallastKg(it, rigFamily(it)!!) }
        val sum = aloneKg.sum()
        // A zero standalone total would divide by zero, so members then split evenly.
        val weights = if (sum > 0.0) aloneKg.map { it / sum } else group.map { 1.0 / group.size }

        val raw = weights.map { it * groupBags }
        val base = raw.map { floor(it).toInt() }.toMutableList()
        var left = groupBags - base.sum()
        // Leftover bags go one each to the members with the largest fractional parts, so member
        // bags always sum to groupBags. Example: raw 2.6, 1.4 → base 2, 1, left 1 → 3, 1.
        raw.indices.sortedByDescending { raw[it] - base[it] }.forEach {
            if (left > 0) {
                base[it] = base[it] + 1
                left--
            }
        }

        val wi = group.indexOfFirst { it.id == w.id }
        return groupLbs * weights[wi] to base[wi]
    }

    // ─── Power ────────────────────────────────────────────────────────────────────

    private fun getTotalPowerWatts(): Double = getLedWalls().mapNotNull { it.powerWatts }.sum()
    private fun getTotalPowerAmps(): Double {
        val watts = getTotalPowerWatts()
        // 3-phase 208V
        return if (watts > 0.0) watts / (sqrt(3.0) * 208.0) else 0.0
    }
}
