package com.lorlanix.ui.summary

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

/**
 * [detectTapGestures] `onLongPress` lambda for the Resolution stat: copies [value]
 * to the system clipboard and flips [copied] on so the chip can show "COPIED".
 */
internal class CopyValueOnTap(
    private val clipboard: ClipboardManager,
    private val value: String,
    private val copied: MutableState<Boolean>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // The clipboard receives the raw stat value, not the shown label.
        clipboard.setText(AnnotatedString(value))
        // Nothing here resets the flag, so the chip keeps showing "COPIED ✓" until something else
        // clears it.
        copied.value = true
    }
}
