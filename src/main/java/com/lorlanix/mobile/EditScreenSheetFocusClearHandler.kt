/*
 * Clears keyboard focus on every tap detected in the given pointer input scope, so tapping the
 * sheet dismisses focus.
 */
package com.lorlanix.mobile

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputScope

class EditScreenSheetFocusClearHandler(
    private val focusManager: FocusManager,
) {
    suspend fun invoke(scope: PointerInputScope) {
        scope.detectTapGestures(onTap = { focusManager.clearFocus() })
    }
}
