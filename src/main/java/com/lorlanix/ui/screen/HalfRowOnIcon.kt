/*
 * Wraps iconHalfRow with its flag fixed to true as a (DrawScope, Color) function object, the
 * counterpart of HalfRowOffIcon.
 */
package com.lorlanix.ui.screen

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/** Icon: half row, on. */
internal object HalfRowOnIcon : (DrawScope, Color) -> Unit {
    override fun invoke(
        drawScope: DrawScope,
        c: Color,
    ) {
        with(drawScope) { iconHalfRow(c, true) }
    }
}
