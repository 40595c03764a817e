package com.lorlanix.color

/**
 * One renderable volume patch: its [corners] as [Lab] points, its sRGB fill [rgb] and its
 * [Lab] [centre].
 */
data class VolumePatch(
    val corners: List<Lab>,
    val rgb: Int,
    val centre: Lab,
)
