package com.lorlanix.ui.summary

import androidx.compose.runtime.MutableState

/** Click toggling [weightKg]; bound to the Weight stat's chip. */
internal class ToggleWeightUnit(
    private val weightKg: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Reads and writes the same state, so two quick clicks put it back where it started.
        weightKg.value = !weightKg.value
    }
}
