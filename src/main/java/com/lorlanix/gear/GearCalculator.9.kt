package com.lorlanix.gear

import com.lorlanix.models.CornerPosition
import com.lorlanix.models.FixtureKind
import com.lorlanix.models.GearItem
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.getActiveFixtures
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max

class GearCalculator {

    /** Round half away from zero. */
    private fun Double.roundToInt(): Int =
        if (this >= 0.0) (this + 0.5).toInt() else (this - 0.5).toInt()


    private data class BracketEntry(var qty: Int = 0, val notes: String)

    private enum class RigFamily { GP, GP_HALF, CB, BO }

    private fun LinkedHashMap<String, BracketEntry>.addBracketQty(n: Int, qty: Int) {
        // Adds to the n-th entry in insertion order, so n is 1-based; n outside 1..size throws.
        values.elementAt(n - 1).qty += qty
    }


    /**
     * Rounds down to the nearest 0.5; the 1e-6 keeps values like 1.4999999 from float error
     * landing on 1.0 instead of 1.5, e.g. 2.74 gives 2.5.
     */
    private fun halfRearTrussLenM(x: Double): Double = floor((2.0 * x) + 1e-6) / 2.0

    /**
     * Two per full pair of columns plus one for an odd leftover, e.g. 5 columns gives 2*two + one.
     */
    private fun wallLoadPairs(cols: Int, two: Double, one: Double): Double =
        (cols / 2) * two + (cols % 2) * one

    /**
     * Each run is weighed on its own, so a leftover column in one run never pairs with another
     * run's.
     */
    private fun wallLoadBars(runs: List<Int>, two: Double, one: Double): Double =
        runs.sumOf { wallLoadPairs(it, two, one) }

    /** Weight for [cols] columns: [two] per pair of columns, [one] for an odd leftover column. */
    private fun stackStructurePairKg(cols: Int, two: Double, one: Double): Double =
        (cols / 2) * two + (cols % 2) * one

    private fun fixtureCount(kind: FixtureKind, corner: CornerPosition): Int =
        (gp + gpH).sumOf { w -> getActiveFixtures(w).count { f -> f.kind == kind && f.corner == corner } }

    private fun ScreenWall.panelCountOf(): Int = totalPanelCount

    /**
     * Counts the full width-by-rows grid of walls whose projector resolution is listed under this
     * exact name; walls without a projector add nothing.
     */
    private fun hdPanelCount(list: List<ScreenWall>): Int =
        list.filter { it.projectorSpec?.resolution?.gearListName == "HD Projector" }
            .sumOf { it.widthPanels * it.heightRows }

    private fun fourKPanelCount(list: List<ScreenWall>): Int =
        list.filter { it.projectorSpec?.resolution?.gearListName == "4K Projector" }
            .sumOf { it.widthPanels * it.heightRows }

    /** Adds a rigging-hardware line when [qty] is positive, with 5% spares but at least 2. */
    private fun MutableList<GearItem>.addConnectorItem(
        name: String, qty: Int, note: String
    ) {
        if (qty <= 0) return
        add(item(name, GearItem.GearCategory.RIGGING_HARDWARE, qty, max(2, ceil(qty * 0.05).toInt()), note = note))
    }

    /** Panel count: projector = full grid, otherwise the wall's total panel count. */
    private fun panelsOf(it: ScreenWall) =
        if (it.isProjector) it.widthPanels * it.heightRows else it.totalPanelCount

}
