package com.lorlanix.ui.summary

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

/**
 * Writes [value] to the [clipboard] and sets the shared [copied] flag.
 */
internal class ClipboardCopyOnTap(
    val clipboard: ClipboardManager,
    val value: String,
    val copied: MutableState<Boolean>,
) : Function1<Offset, Unit> {
    /**
     * The tap offset is ignored; any tap copies the whole value. The flag is set only after the
     * clipboard write and is never cleared here.
     */
    override fun invoke(offset: Offset) {
        clipboard.setText(AnnotatedString(value))
        copied.value = true
    }
}
