package com.lorlanix.ui.screen

import com.lorlanix.models.ScreenWall

/** Vertical gap info for one wall. */
internal data class VerticalGapInfo(
    val wall: ScreenWall,
    val topGapPx: Int?,
    val aboveGapPx: Int?,
    /** Center column of the overlap with the wall above, or null. */
    val aboveOverlapCenterCol: Float? = null,
)
