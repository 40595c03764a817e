package com.lorlanix.models

import kotlinx.serialization.Serializable

/**
 * One half of a panel. [keepTop] = true means this is the top half of the
 * panel; false = bottom half.
 */
@Serializable
data class HalfTile(val col: Int, val row: Int, val keepTop: Boolean)
