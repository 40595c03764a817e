package com.lorlanix.color

/**
 * A selectable target white with a display [label] and a descriptive [description].
 */
data class WhitePointOption(val chromaticity: Chromaticity, val label: String, val description: String)
