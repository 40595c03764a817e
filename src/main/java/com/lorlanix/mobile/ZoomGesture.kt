package com.lorlanix.mobile

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.IntSize

/**
 * Two-finger *touch pinch* → zoom. Applied only while ≥2 fingers are down; the gesture ends once
 * no pointer is pressed.
 */
internal suspend fun AwaitPointerEventScope.zoomGesture(
  zoom: MutableState<Float>,
  zoomMin: MutableState<Float>,
  zoomMax: MutableState<Float>,
  corners: MutableState<List<Offset>?>,
  mode: MutableState<AlignMode>,
  viewSize: MutableState<IntSize>,
) {
  // Unconsumed is not required, so the gesture still starts when another handler already consumed
  // the first touch.
  awaitFirstDown(requireUnconsumed = false)
  while (true) {
    val ev = awaitPointerEvent()
    if (ev.changes.count { it.pressed } >= 2) {
      val z = ev.calculateZoom()
      // A factor of exactly 1 means no scale change; skipping it leaves the events unconsumed for
      // other handlers.
      if (z != 1f) {
        applyZoom(zoomMin, zoomMax, zoom, corners, mode, viewSize, zoom.value * z)
        ev.changes.forEach { it.consume() }  // claim the pinch so nothing else also pans
      }
    }
    // Exit only after every pointer has lifted, so lifting one finger of a pinch keeps the loop
    // alive and a second finger can resume zooming.
    if (ev.changes.none { it.pressed }) break
  }
}
