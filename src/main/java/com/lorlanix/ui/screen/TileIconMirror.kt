/*
 * Provides iconRedo by drawing iconUndo horizontally mirrored around the draw area's center, then
 * undoing the canvas transform.
 */
package com.lorlanix.ui.screen

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/** Horizontally mirrored variant of [iconUndo]. */
internal val iconRedo: TileIcon = TileIconMirror

private object TileIconMirror : TileIcon {
    override fun invoke(s: DrawScope, c: Color) = s.drawMirrored { iconUndo(c) }

    private fun DrawScope.drawMirrored(draw: DrawScope.() -> Unit) {
        val previousSize = drawContext.size
        drawContext.canvas.save()
        try {
            // A scaleX of -1 about the center flips left-right while keeping the icon within the
            // same bounds.
            drawContext.transform.scale(scaleX = -1f, scaleY = 1f, pivot = center)
            this.draw()
        } finally {
            // Running in finally keeps a throwing draw from leaving later drawing mirrored.
            drawContext.canvas.restore()
            drawContext.size = previousSize
        }
    }
}
