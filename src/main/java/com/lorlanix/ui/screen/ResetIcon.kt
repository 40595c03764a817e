/*
 * Wraps the DrawScope extension iconReset as a (DrawScope, Color) function object, so the drawing
 * can be passed as a value.
 */
package com.lorlanix.ui.screen

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/** Icon: reset. */
internal object ResetIcon : (DrawScope, Color) -> Unit {
    override fun invoke(
        drawScope: DrawScope,
        c: Color,
    ) {
        with(drawScope) { iconReset(c) }
    }
}
