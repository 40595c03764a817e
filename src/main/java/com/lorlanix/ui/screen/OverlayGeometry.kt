package com.lorlanix.ui.screen

/**
 * Pure, Compose-free sizing math for the draggable preview overlays (logo
 * stamp + SMPTE bars). Keeping the logic here as pure functions means it can
 * be exercised directly by a plain JUnit test, without a Compose host.
 */
object OverlayGeometry {

    // --- Logo stamp ---------------------------------------------------------

    /** Logo width in modules. */
    const val LOGO_MODULES_W: Float = 4f

    /** Logo height in modules. */
    const val LOGO_MODULES_H: Float = 1.5f

    /** Width fraction of the grid the logo may span on the module path. */
    const val LOGO_FIT_W_FRAC: Float = 0.7f

    /** Height fraction of the grid the logo may span on the module path. */
    const val LOGO_FIT_H_FRAC: Float = 0.3f

    // --- SMPTE bars ---------------------------------------------------------

    /** Strip width in modules. */
    const val SMPTE_MODULES_W: Float = 3f

    /** Width fraction of the grid the strip may span on the module path. */
    const val SMPTE_FIT_W_FRAC: Float = 0.6f

    /** Height fraction the whole test pattern (main + pluge) may span on the module path. */
    const val SMPTE_FIT_H_FRAC: Float = 0.25f

    /** Logo box fractions of the grid used when there is no module grid (`modulePx <= 0`). */
    const val LOGO_MAX_W_FRAC: Float = 0.25f
    const val LOGO_MAX_H_FRAC: Float = 0.18f

    /**
     * Not read by this object.
     */
    const val LOGO_TOP_FRAC: Float = 0.08f

    /** Strip width fraction of the grid when no module grid is known. */
    const val SMPTE_W_FRAC: Float = 0.3f

    /** Max height fraction the SMPTE test pattern may span when no module grid is known. */
    const val SMPTE_MAX_H_FRAC: Float = 0.38f

    /** Default vertical center as a fraction of grid height. */
    const val SMPTE_CENTER_Y_FRAC: Float = 0.75f

    /** Bounds of the center's travel, as fractions of grid height. */
    const val SMPTE_LO_FRAC: Float = 0.55f
    const val SMPTE_HI_FRAC: Float = 0.95f

    /** Bar strip height as a multiple of the bar width. */
    const val BAR_ASPECT: Float = 0.8f

    /** Pluge height as a multiple of the bar strip height. */
    const val PLUGE_RATIO: Float = 0.3f

    /**
     * Module size in pixels: the shorter edge of the panel. No floor.
     */
    fun modulePx(panelWPx: Float, panelHPx: Float): Float = minOf(panelWPx, panelHPx)

    /**
     * Logo stamp box (width, height) in grid pixels.
     *
     * With a module grid (`modulePx > 0`) each side is sized in modules and
     * capped to a fraction of the grid; otherwise independent width/height
     * fractions of the grid are used.
     */
    fun logoBox(gridW: Float, gridH: Float, modulePx: Float, scale: Float): Pair<Float, Float> {
        // A zero or negative modulePx selects the fraction path, as modulePx() returns it for an
        // empty panel.
        return if (modulePx > 0f) {
            // Each side is capped on its own, so the stamp drops its 4:1.5 aspect once either grid
            // fraction takes over.
            val stampW = minOf(modulePx * LOGO_MODULES_W, gridW * LOGO_FIT_W_FRAC) * scale
            val stampH = minOf(modulePx * LOGO_MODULES_H, gridH * LOGO_FIT_H_FRAC) * scale
            Pair(stampW, stampH)
        } else {
            Pair(gridW * LOGO_MAX_W_FRAC * scale, gridH * LOGO_MAX_H_FRAC * scale)
        }
    }

    /** SMPTE strip geometry in grid pixels. */
    data class SmpteMetrics(
        /** Strip width (seven bars). */
        val stripW: Float,
        /** Bar strip height. */
        val stripH: Float,
        /** Pluge bar height. */
        val plugeH: Float,
        /** Vertical center of the whole test pattern. */
        val centerY: Float,
    )

    /**
     * SMPTE strip metrics in grid pixels.
     *
     *  - Bar width = `min(modulePx*3, fit*gridW) / 7` (or a fixed fraction of
     *    the grid width without a module grid), shrunk to the height cap, then
     *    multiplied by [scale].
     *  - Bar strip height = [BAR_ASPECT] × bar width.
     *  - Pluge height = [PLUGE_RATIO] × bar strip height.
     *  - Total height capped to SMPTE_FIT_H_FRAC (module path) or
     *    SMPTE_MAX_H_FRAC (fraction path) of the grid height.
     *
     * The center is clamped so the whole pattern (main + pluge) stays between
     * the low and high travel bounds.
     */
    fun smpteMetrics(gridW: Float, gridH: Float, scale: Float, modulePx: Float = 0f): SmpteMetrics {
        // `modulePx <= 0` falls back to a fraction of the grid width.
        val rawBarW = if (modulePx > 0f) {
            // Dividing by 7 gives one bar's width, since the strip holds seven bars.
            minOf(modulePx * SMPTE_MODULES_W, gridW * SMPTE_FIT_W_FRAC) / 7f
        } else {
            gridW * SMPTE_W_FRAC / 7f
        }

        // Cap against available height.
        val rawStripH = rawBarW * BAR_ASPECT * (1f + PLUGE_RATIO)
        val maxStripH = gridH * (if (modulePx > 0f) SMPTE_FIT_H_FRAC else SMPTE_MAX_H_FRAC)
        /**
         * The cap is applied before [scale], so a user scale above 1 can still push the pattern
         * past the height fraction.
         */
        val capScale = if (rawStripH > maxStripH) maxStripH / rawStripH else 1f
        /**
         * Example: gridW 1000, gridH 1000, modulePx 200 gives rawBarW 600/7 ≈ 85.7, rawStripH ≈
         * 89.1, under the 250 cap, so at scale 1 stripW is 600.
         */
        val barW = rawBarW * capScale * scale
        val stripW = barW * 7f
        val scaledBarStripH = barW * BAR_ASPECT
        val scaledPlugeH = scaledBarStripH * PLUGE_RATIO
        val totalH = scaledBarStripH + scaledPlugeH

        /**
         * Offsetting by half the total height keeps the top and bottom edges, not just the center,
         * inside the travel bounds.
         */
        val lo = gridH * SMPTE_LO_FRAC + totalH / 2f
        val hi = gridH * SMPTE_HI_FRAC - totalH / 2f
        /**
         * When the pattern is taller than the 0.55..0.95 travel band (totalH > 0.4 × gridH), lo
         * exceeds hi and coerceIn would throw, so the center falls back to their midpoint, 0.75 ×
         * gridH.
         */
        val y = if (lo <= hi) (gridH * SMPTE_CENTER_Y_FRAC).coerceIn(lo, hi) else (lo + hi) / 2f
        return SmpteMetrics(
            stripW = stripW,
            stripH = scaledBarStripH,
            plugeH = scaledPlugeH,
            centerY = y,
        )
    }
}
