package com.lorlanix.ui.summary

import androidx.compose.runtime.MutableState

/** Click toggling [powerWatts]; bound to the Power stat's chip. */
internal class TogglePowerWatts(
    private val powerWatts: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Reads and writes the same state, so two quick clicks put it back where it started.
        powerWatts.value = !powerWatts.value
    }
}
