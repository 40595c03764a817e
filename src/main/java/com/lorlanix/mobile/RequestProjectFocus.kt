/*
 * Asks the given focus requester to move input focus to its element.
 */
package com.lorlanix.mobile

import androidx.compose.ui.focus.FocusRequester

internal suspend fun requestProjectFocus(
    focusRequester: FocusRequester,
) {
    focusRequester.requestFocus()
}
