/*
 * Renders one chip of a lazy stats row from the label/value pair at the given index, and picks the
 * chip's tap behavior from its label. "Resolution" copies its value to the clipboard and shows
 * "COPIED ✓" while the shared copied flag is true. "Weight", "Power" and "Size" get a click action
 * built from their own flag. Other labels get no action. The flags are caller-owned state, so a
 * change recomposes every chip that reads them.
 */
package com.lorlanix.ui.summary

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ClipboardManager

class StatsCardsRowItem(
    val items: List<Pair<String, String>>,
    val clipboard: ClipboardManager,
    val powerWatts: MutableState<Boolean>,
    val weightKg: MutableState<Boolean>,
    val sizeMetric: MutableState<Boolean>,
    val copied: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Index must be below items.size, or this throws.
        val (label, value) = items[index]
        // Exact, case-sensitive match, so only this one label can be copied.
        val isCopyable = label == "Resolution"

        // Toggle action for the unit-switchable stats; other labels have none
        val onClick: (() -> Unit)? = when (label) {
            "Weight" -> remember { ToggleWeightUnit(weightKg) }
            "Power" -> remember { TogglePowerWatts(powerWatts) }
            "Size" -> remember { ToggleSizeMetric(sizeMetric) }
            else -> null
        }
        // Nothing here resets copied, so the label stays swapped until the caller clears it.
        val displayLabel = if (isCopyable && copied.value) "COPIED ✓" else label
        val displayValue = value

        val modifier = when {
            // The pointerInput key restarts the tap detector when the value changes, so a tap
            // always copies the current value.
            isCopyable -> Modifier.pointerInput(displayValue) {
                detectTapGestures(onTap = ClipboardCopyOnTap(clipboard, value, copied))
            }
            // Checked after isCopyable, so a copyable chip never also gets a click toggle.
            onClick != null -> Modifier.clickable { onClick() }
            else -> Modifier
        }
        StatChip(
            label = displayLabel,
            value = displayValue,
            modifier = modifier,
        )
    }
}
