/*
 * Asks the given FocusRequester for focus when called from a coroutine.
 */
package com.lorlanix.mobile

import androidx.compose.ui.focus.FocusRequester

class RequestFocusAction(private val focusRequester: FocusRequester) {
    suspend operator fun invoke() {
        focusRequester.requestFocus()
    }
}
