/*
 * Wraps iconHalfRow with its flag fixed to false as a (DrawScope, Color) function object, the
 * counterpart of HalfRowOnIcon.
 */
package com.lorlanix.ui.screen

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/** Icon: half row, off. */
internal object HalfRowOffIcon : (DrawScope, Color) -> Unit {
    override fun invoke(
        drawScope: DrawScope,
        c: Color,
    ) {
        with(drawScope) { iconHalfRow(c, false) }
    }
}
