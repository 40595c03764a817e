package com.lorlanix.ui.screen

import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.CoroutineScope

/** Requests focus when the effect runs; a failure is ignored. */
internal class FocusRequestEffect(
    private val focus: FocusRequester,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A failed focus request, for example before the requester is attached, is swallowed so
        // the effect never throws.
        runCatching { focus.requestFocus() }
    }
}
