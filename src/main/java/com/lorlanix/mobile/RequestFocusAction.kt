package com.lorlanix.mobile

import androidx.compose.ui.focus.FocusRequester

actual class RequestFocusAction actual constructor(private val focusRequester: FocusRequester) {
    actual suspend operator fun invoke() {
        // This is suspend only to match the shared declaration; the request itself does not
        // suspend.
        focusRequester.requestFocus()
    }
}
