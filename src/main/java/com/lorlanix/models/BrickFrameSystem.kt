package com.lorlanix.models

import kotlinx.serialization.Serializable

/**
 * A brick-bond frame system: each row is built from full frames (2 panels wide)
 * and half frames (1 panel wide), and alternating rows are offset like bricks.
 *
 *  - [fullFrameKg]/[halfFrameKg] are per-frame weights; [barKg] the per-bar weight.
 *  - A non-blank [halfBarName] means the kit has half bars (weighing [halfBarKg]),
 *    used for an odd panel left over at the end of the bar run.
 */
@Serializable
data class BrickFrameSystem(
    val fullFrameName: String = "",
    val halfFrameName: String = "",
    val barName: String = "",
    val fullFrameKg: Double = 0.0,
    val halfFrameKg: Double = 0.0,
    val barKg: Double = 0.0,
    val halfBarName: String = "",
    val halfBarKg: Double = 0.0,
) {
    val hasHalfBar: Boolean get() = halfBarName.isNotBlank()

    /** One frame unit: [widthPanels] (2 = full, 1 = half), starting at panel [col]. */
    data class Placement(val col: Int, val row: Int, val widthPanels: Int)

    data class Counts(
        val fullFrames: Int,
        val halfFrames: Int,
        val bars: Int,
        val halfBars: Int = 0,
    )

    /**
     * Frame units for a [widthPanels]×[heightRows] wall. Frames are placed on
     * every other row, `(heightRows + 1) / 2` rows in total; [riggedFromTop]
     * starts at row 0 and goes down, otherwise rows start at the last frame
     * row (`heightRows - 2` for an even height, `heightRows - 1` for an odd one)
     * and go up. Returns an empty list for a non-positive size.
     */
    fun layoutFor(widthPanels: Int, heightRows: Int, riggedFromTop: Boolean): List<Placement> {
        val w = widthPanels
        val h = heightRows
        if (w <= 0 || h <= 0) return emptyList()
        val out = ArrayList<Placement>()
        // Frames go on every other row, so 5 rows give 3 frame rows (0, 2 and 4 when rigged from
        // the top).
        val rows = (h + 1) / 2
        for (k in 0 until rows) {
            // Bottom-up for an even height, e.g. 4, gives rows 2 then 0, mirroring top-down.
            val row = if (riggedFromTop) 2 * k else 2 * (rows - 1 - k)
            // Odd rows start with a half frame at the right edge so the joints
            // are staggered, then the row is filled leftward with full frames,
            // ending in a half frame if one panel is left over.
            var used = 0
            // For k odd and width 5 this gives a half frame at col 4 and full frames at 2 and 0.
            // For k even it gives full frames at 3 and 1 and a half frame at 0.
            if (k % 2 == 1) {
                out.add(Placement(w - 1, row, 1))
                used = 1
            }
            while (used < w) {
                val c = w - used
                // Full frames start two panels left of the unfilled edge, so placement runs right
                // to left.
                if (c >= 2) {
                    out.add(Placement(c - 2, row, 2))
                    used += 2
                } else {
                    out.add(Placement(0, row, 1))
                    used += 1
                }
            }
        }
        return out
    }

    /**
     * Frame and bar counts for a [widthPanels]×[heightRows] wall rigged
     * top-down. One bar covers two panels; with half bars an odd width takes
     * one half bar instead of an extra full bar.
     */
    fun countsFor(widthPanels: Int, heightRows: Int): Counts {
        // The direction only changes row indices, not frame widths, so top-down counts hold for
        // both directions.
        val units = layoutFor(widthPanels, heightRows, riggedFromTop = true)
        if (units.isEmpty()) return Counts(0, 0, 0, 0)
        val full = units.count { it.widthPanels == 2 }
        val half = units.count { it.widthPanels == 1 }
        // Bars depend only on width, never on height. For width 5 this gives 2 bars plus 1 half
        // bar with half bars, otherwise 3 bars.
        val bars = if (hasHalfBar) widthPanels / 2 else (widthPanels + 1) / 2
        val halfBars = if (hasHalfBar) widthPanels % 2 else 0
        return Counts(full, half, bars, halfBars)
    }

    fun frameWeightKg(widthPanels: Int, heightRows: Int): Double {
        val counts = countsFor(widthPanels, heightRows)
        // Uses counts for a top-down layout; a zero or negative size weighs 0.
        return counts.fullFrames * fullFrameKg + counts.halfFrames * halfFrameKg
    }

    fun barWeightKg(widthPanels: Int, heightRows: Int): Double {
        val counts = countsFor(widthPanels, heightRows)
        return counts.bars * barKg + counts.halfBars * halfBarKg
    }
}
