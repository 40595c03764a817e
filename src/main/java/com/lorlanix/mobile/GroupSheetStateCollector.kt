/*
 * Turns each emitted bottom-sheet value into an expanded-or-not report. The callback is read from
 * State at every emission, so the latest lambda is always used.
 */
package com.lorlanix.mobile

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetValue
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

@OptIn(ExperimentalMaterial3Api::class)
private class GroupSheetStateCollector(
    private val reportDelegate: State<(Boolean) -> Unit>,
) : FlowCollector<SheetValue> {
    override suspend fun emit(value: SheetValue) {
        when (value) {
            SheetValue.Expanded -> reportDelegate.value(true)
            SheetValue.PartiallyExpanded -> reportDelegate.value(false)
            // Hidden is ignored, so the last report stands.
            SheetValue.Hidden -> Unit
        }
    }
}
