package com.lorlanix.ui.summary

import com.lorlanix.ui.LengthDisplay

/** Click cycling the length display via [LengthDisplay]. */
internal class CycleLengthDisplay(
    private val useMetric: Boolean,
) : () -> Unit {
    override fun invoke() {
        // Takes the useMetric value captured at creation; the caller re-remembers this object when
        // that value changes.
        LengthDisplay.cycle(useMetric)
    }
}
