/*
 * Keeps one shared composable lambda that draws the exposed-dropdown trailing icon in its
 * collapsed state, so callers can reuse it.
 */
package com.lorlanix.ui.components

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable

object ComposableSingletonsFormComponents {
    val collapsedTrailingIcon: @Composable() () -> Unit =
        @OptIn(ExperimentalMaterial3Api::class) @Composable {
            ExposedDropdownMenuDefaults.TrailingIcon(expanded = false)
        }
}
