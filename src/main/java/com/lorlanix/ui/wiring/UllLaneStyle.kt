package com.lorlanix.ui.wiring

import androidx.compose.ui.graphics.Color

/**
 * Colour style of one cable lane: [lane] out of [laneCount], with [shade] selecting the
 * tint; [color] is derived from [lane] and [shade].
 */
data class UllLaneStyle(val lane: Int, val laneCount: Int, val shade: Int) {
    /**
     * This is recomputed on each read and ignores laneCount.
     */
    val color: Color get() = ullLaneColor(lane, shade)
}
