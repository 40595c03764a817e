package com.lorlanix.color

/**
 * A gamut the chromaticity plots can outline: a [ColorSpaceRef] alongside a pre-resolved label and
 * description. [isNative] flags the native space.
 */
data class GamutOption(
    val space: ColorSpaceRef,
    val label: String,
    val description: String,
    val isNative: Boolean = false,
)
