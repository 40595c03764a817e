package com.lorlanix.mobile

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputScope

/** Clears keyboard focus when the area is tapped. */
suspend fun PointerInputScope.clearFocusOnTap(focusManager: FocusManager) {
    // Only a completed tap clears focus, so drags and long presses leave the keyboard open.
    detectTapGestures(onTap = { focusManager.clearFocus() })
}
