package com.lorlanix.ui

import androidx.compose.ui.unit.dp

/**
 * Shared settings for the liquid-glass surfaces: the backdrop blur radius,
 * the alpha of the translucent tint wash, and toggles for the grain overlay,
 * the top hairline highlight and the soft drop shadow.
 *
 * All toggles default to `true`; flip one to `false` to disable that layer
 * app-wide.
 */
object GlassLook {
    /** Background blur applied behind every glass surface. */
    val blurRadius = 28.dp

    /** The tint's alpha when applied. */
    const val tintAlphaLight = 0.42f
    /**
     * The dark theme uses a stronger wash than light (0.55 against 0.42).
     */
    const val tintAlphaDark = 0.55f

    /** The noise grain overlay on top of the tint. */
    var grain = true

    /** Top hairline catch-light. */
    var topHighlight = true

    /** The ambient drop shadow under the surface. */
    var softShadow = true
}
