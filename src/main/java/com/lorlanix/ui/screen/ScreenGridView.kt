package com.lorlanix.ui.screen

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed

// Fill colour per wall: picked from a fixed palette by colour index.
// There is one palette for the light theme and one for the dark theme:
// mid-saturation fills on light, deep muted fills on dark.
private val wallPaletteLight: List<Color> = listOf(
    Color(87, 117, 163),
    Color(79, 143, 102),
    Color(128, 92, 163),
    Color(158, 87, 87),
    Color(168, 122, 71),
    Color(71, 140, 148),
    Color(163, 148, 71),
    Color(168, 102, 140),
)

private val wallPaletteDark: List<Color> = listOf(
    Color(43, 66, 112),
    Color(36, 87, 56),
    Color(71, 43, 107),
    Color(102, 41, 41),
    Color(107, 71, 26),
    Color(31, 87, 99),
    Color(102, 92, 26),
    Color(107, 51, 87),
)

/**
 * Index wraps around the palette: 10 maps to entry 2. Expects a non-negative index.
 */
private fun wallLightColor(colorIndex: Int): Color =
    wallPaletteLight[colorIndex % wallPaletteLight.size]

private fun wallDarkColor(colorIndex: Int): Color =
    wallPaletteDark[colorIndex % wallPaletteDark.size]

/**
 * Detects drag gestures on a wall tile.
 *
 * - Normal drag: moves the wall in real time.
 * - Cmd / Ctrl + drag (desktop): resize — the average of the horizontal and
 *   vertical cursor movement is reported as the resize delta.
 *
 * When [allowResize] is false, Cmd/Ctrl-drag moves instead of resizing.
 */
suspend fun PointerInputScope.detectMoveOrResize(
    onMoveDelta: (Float, Float) -> Unit,
    onMoveEnd: () -> Unit,
    onResizeDelta: (Float) -> Unit,
    onResizeEnd: () -> Unit,
    allowResize: Boolean = true,
) {
    awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = false)
        // Modifiers are read once at press time; pressing or releasing Cmd/Ctrl mid-drag does not
        // switch mode.
        val isResize = allowResize &&
            (currentEvent.keyboardModifiers.isMetaPressed ||
                currentEvent.keyboardModifiers.isCtrlPressed)
        drag(down.id) { change ->
            val delta = change.position - change.previousPosition
            if (isResize) {
                // Average of both axes.
                onResizeDelta((delta.x + delta.y) / 2f)
            } else {
                onMoveDelta(delta.x, delta.y)
            }
            // Consuming each change keeps enclosing detectors from acting on the same drag.
            change.consume()
        }
        // Runs once per gesture, also when drag ends by cancellation rather than a pointer lift,
        // so the end callback always pairs with the mode chosen at press.
        if (isResize) onResizeEnd() else onMoveEnd()
    }
}
