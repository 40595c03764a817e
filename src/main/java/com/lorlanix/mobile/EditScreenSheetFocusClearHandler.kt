package com.lorlanix.mobile

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputScope

actual class EditScreenSheetFocusClearHandler actual constructor(
    private val focusManager: FocusManager,
) {
    actual suspend fun invoke(scope: PointerInputScope) {
        // Any tap inside this pointer scope drops focus, which dismisses the keyboard while the
        // sheet is open.
        scope.detectTapGestures(onTap = { focusManager.clearFocus() })
    }
}
