package com.lorlanix.color

/**
 * A selectable target white with a display [label] and a descriptive [blurb].
 */
data class WhitePointOption(val chromaticity: Chromaticity, val label: String, val blurb: String)
