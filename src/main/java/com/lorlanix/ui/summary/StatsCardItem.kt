package com.lorlanix.ui.summary

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ClipboardManager

/**
 * LazyRow content for the stats card: one stat per item, chip + optional
 * interaction. Resolution → long-press to copy, Weight → unit toggle, Size →
 * cycle length display, Power → unit toggle.
 */
class StatsCardItem(
    private val items: List<Pair<String, String>>,
    private val weightKg: MutableState<Boolean>,
    private val useMetric: Boolean,
    private val clipboard: ClipboardManager,
    private val powerWatts: MutableState<Boolean>,
    private val copied: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Labels are matched as exact strings below, so renaming a stat label turns off its
        // interaction.
        val (label, value) = items[index]
        // Resolution is long-press-to-copy; the `copied` flag swaps its label
        // to "COPIED ✓".
        val isRes = label == "Resolution"
        // Weight → toggle unit, Size → cycle length display, Power → toggle W.
        val onToggle: (() -> Unit)? =
            when (label) {
                "Weight" -> remember(weightKg) { ToggleWeightUnit(weightKg) }
                "Size" -> remember(useMetric) { CycleLengthDisplay(useMetric) }
                "Power" -> remember { TogglePowerWatts(powerWatts) }
                else -> null
            }
        // The swapped label applies only to Resolution, even though copied is shared.
        val shownLabel = if (isRes && copied.value) "COPIED ✓" else label
        val modifier =
            when {
                isRes -> {
                    // Keyed on clipboard and value so the copy handler never holds an outdated
                    // value.
                    val handler =
                        remember(clipboard, value) { TapToCopyGesture(clipboard, value, copied) }
                    // Using value as the key restarts gesture detection whenever the shown value
                    // changes.
                    Modifier.pointerInput(value, handler)
                }
                // Resolution is checked first, so a stat is never both long-pressable and
                // clickable.
                onToggle != null -> {
                    // Keyed on the toggle instance, which the remember calls above keep stable
                    // across recompositions.
                    val forward = remember(onToggle) { ForwardToggle(onToggle) }
                    Modifier.clickable(onClick = forward)
                }
                else -> Modifier
            }
        StatChip(shownLabel, value, modifier)
    }
}
