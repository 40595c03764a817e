package com.lorlanix.ui.summary

/** Click forwarded to [onToggle]. */
internal class ForwardToggle(
    private val onToggle: () -> Unit,
) : () -> Unit {
    /**
     * Wrapping the toggle in a stable object gives clickable one instance per remembered toggle.
     */
    override fun invoke() = onToggle()
}
