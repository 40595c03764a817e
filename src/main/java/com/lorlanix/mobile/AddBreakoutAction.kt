/*
 * Wraps the shared breakout list and pending-name state in a no-argument function object; invoking
 * it runs addBreakout on them.
 */
package com.lorlanix.mobile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.lorlanix.models.SummaryBreakout

internal class AddBreakoutAction(
    private val breakouts: SnapshotStateList<SummaryBreakout>,
    private val newBreakoutName: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        addBreakout(breakouts, newBreakoutName)
    }
}
