package com.lorlanix.ui.wiring

import com.lorlanix.models.InputConnector

/**
 * A processor input's resolved display selection. [custom] is true when the feed doesn't match a
 * video standard.
 */
data class InputSelection(
    val connector: InputConnector?,
    val width: Int,
    val height: Int,
    val fps: Int,
    val inputCount: Int = 1,
    val custom: Boolean = false,
)
