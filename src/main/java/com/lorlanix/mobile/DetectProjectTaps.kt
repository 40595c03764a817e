/*
 * Handles taps on a project item: a long press turns renaming on, and a plain tap calls the
 * settings callback.
 */
package com.lorlanix.mobile

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectProjectTaps(
    renaming: MutableState<Boolean>,
    onSettings: () -> Unit,
) {
    // Suspends and keeps handling gestures until its pointer input scope is cancelled.
    detectTapGestures(
        onLongPress = { renaming.value = true },
        onTap = { onSettings() },
    )
}
