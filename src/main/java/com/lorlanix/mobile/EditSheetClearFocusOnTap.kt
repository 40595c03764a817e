package com.lorlanix.mobile

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Clears keyboard focus when the edit sheet is tapped.
 */
suspend fun PointerInputScope.editSheetClearFocusOnTap(focusManager: FocusManager) {
    // Only a completed tap on the sheet clears focus; drags and long presses keep the keyboard up.
    detectTapGestures(onTap = { focusManager.clearFocus() })
}
