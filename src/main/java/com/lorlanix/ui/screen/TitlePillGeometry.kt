package com.lorlanix.ui.screen

/**
 * Title/subtitle ribbon geometry. Every ratio is relative to the panel
 * height [panelPx], so the ribbon scales with panel size.
 */
object TitlePillGeometry {
    /**
     * The title font size is 0.18 of the panel height before scaling; every other size derives
     * from it.
     */
    private const val TITLE_PANEL_FRACTION = 0.18f
    /** Sub-line font size, relative to the title. */
    const val SUB_RATIO = 0.65f
    /** Horizontal padding, relative to the title font size. */
    const val H_PAD_RATIO = 1.0f
    /** Vertical padding, relative to the title font size. */
    const val V_PAD_RATIO = 0.26f
    /** Line-height multiplier of the title font size. */
    const val LINE_HEIGHT = 1.17f

    /** Max width the fitted panel may occupy, relative to the drawable width. */
    const val FIT_MAX_W_FRAC = 0.7f
    /** Max height the fitted panel may occupy, relative to the drawable height. */
    const val FIT_MAX_H_FRAC = 0.3f

    /**
     * Example: a 1000px panel at scale 1 gives a 180px title, a 117px sub-line, 180px horizontal
     * padding and 46.8px vertical padding.
     */
    fun titleSize(panelPx: Float, scale: Float) = panelPx * TITLE_PANEL_FRACTION * scale
    fun subSize(panelPx: Float, scale: Float) = titleSize(panelPx, scale) * SUB_RATIO
    fun hPad(panelPx: Float, scale: Float) = titleSize(panelPx, scale) * H_PAD_RATIO
    fun vPad(panelPx: Float, scale: Float) = titleSize(panelPx, scale) * V_PAD_RATIO
}
