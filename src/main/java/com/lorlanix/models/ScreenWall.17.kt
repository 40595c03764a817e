/*
 * Declares a serializable wall class whose only member is a nested three-integer record.
 */
package com.lorlanix.models

import kotlinx.serialization.Serializable

@Serializable
class ScreenWall {
    data class CanvasLogicalRowStats(
        val fullRows: Int,
        val halfRowCount: Int,
        val pixelHeight: Int,
    )

}
