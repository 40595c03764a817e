/*
 * Handles taps on the project screen: a long press turns on renaming through setRenaming, and a
 * plain tap calls onSettings.
 */
package com.lorlanix.mobile

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

class ProjectScreenTapHandler(
    private val renaming: MutableState<Boolean>,
    private val onSettings: () -> Unit,
) {
    suspend operator fun invoke(scope: PointerInputScope) {
        // detectTapGestures tells the two apart, so one press fires only one of them.
        scope.detectTapGestures(
            onLongPress = { setRenaming(renaming, true) },
            onTap = { onSettings() },
        )
    }
}
