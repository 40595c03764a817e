/*
 * Packs everything the PDF export needs into a no-argument function object: invoking it hands the
 * coroutine scope, busy and error state, project store, breakouts and their assignments, text
 * measurer, share and dismiss callbacks, and both export toggles straight to generate.
 */
package com.lorlanix.mobile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.text.TextMeasurer
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.SummaryBreakout
import com.lorlanix.ui.exports.pdf.ExportedPdf
import java.util.UUID
import kotlinx.coroutines.CoroutineScope

internal class GenerateAction(
    private val scope: CoroutineScope,
    private val working: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val store: ProjectStore,
    private val breakouts: SnapshotStateList<SummaryBreakout>,
    private val assignments: SnapshotStateMap<UUID, UUID?>,
    private val text: TextMeasurer,
    private val onShare: (List<ExportedPdf>) -> Unit,
    private val onDismiss: () -> Unit,
    private val exportForBreakout: MutableState<Boolean>,
    private val gearListByScreen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Passes the state holders themselves, not their current values, so generate sees the
        // toggles, lists and assignments as they stand when invoked rather than when this object
        // was built.
        generate(
            scope,
            working,
            error,
            store,
            breakouts,
            assignments,
            text,
            onShare,
            onDismiss,
            exportForBreakout,
            gearListByScreen,
        )
    }
}
