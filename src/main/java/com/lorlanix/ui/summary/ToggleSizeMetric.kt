/*
 * Click action that inverts the shared size flag, so two calls bring it back to its start value.
 */
package com.lorlanix.ui.summary

import androidx.compose.runtime.MutableState

/**
 * Flips the shared [sizeMetric] flag.
 */
internal class ToggleSizeMetric(
    val sizeMetric: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        sizeMetric.value = !sizeMetric.value
    }
}
