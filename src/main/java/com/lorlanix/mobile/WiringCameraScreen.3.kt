package com.lorlanix.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorlanix.models.PanelCoord
import com.lorlanix.models.ProcessorConfig
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.XDSection
import com.lorlanix.models.procNumLabel
import com.lorlanix.ui.wiring.globalProcessorOffset
import com.lorlanix.ui.wiring.processingProcNumberFor

/**
 * A small card with plain-language facts about one panel: its screen position and, for each data run
 * carrying it, which processor port drives it and where in the run it sits. Read-only; tapping it dismisses.
 */
@Composable
private fun PanelInfoCard(
    wall: ScreenWall,
    allWalls: List<ScreenWall>,
    configs: List<ProcessorConfig>,
    coord: PanelCoord,
    onDismiss: () -> Unit
) {
    // Walls sharing a processor group take their wiring from the group's first non-empty wall.
    // Without a group, or when every wall in it is empty, the tapped wall is used.
    val primaryWall = wall.processorGroupID?.let { gid ->
        allWalls.firstOrNull { it.processorGroupID == gid && !it.isEmpty }
    } ?: wall
    val custom = remember(primaryWall.id, allWalls, configs) {
        // With no configs, custom stays null and procNum falls back to the offset numbering.
        if (configs.isEmpty()) null else processingProcNumberFor(primaryWall, allWalls, configs)
    }
    val procOffset = remember(primaryWall.id, allWalls) { globalProcessorOffset(primaryWall, allWalls) }

    // Processor number for a port: the custom numbering when present, otherwise offset-based.
    fun procNum(idx: Int): Double = custom?.invoke(idx) ?: (procOffset + idx).toDouble()

    val assignments = primaryWall.signalWiring?.assignments ?: emptyList()
    // Every run that carries this panel (a panel can belong to more than one, e.g. a data run and its
    // backup run). Runs on an A- or C-section port are sorted first, so they read as the main data run.
    val runs = assignments.filter { coord in it.panelChain }
        .sortedBy { if (it.portID.xdSection != XDSection.A && it.portID.xdSection != XDSection.C) 1 else 0 }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.Black.copy(alpha = 0.78f))
            .clickable(onClick = onDismiss)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // The title uses the tapped wall's own name, not the group's. Row 0 reads as "row 1".
        Text(
            "${wall.name} · row ${coord.row + 1}, column ${coord.col + 1}",
            color = Color.White,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold
        )
        if (runs.isEmpty()) {
            Text(
                "Not on a data run.",
                color = Color.White.copy(alpha = 0.8f),
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Only the first run after sorting is labelled Data. The sort is stable, so if no run is
        // on an A or C port, the first run found is still called Data.
        runs.forEachIndexed { index, a ->
            val pos = a.panelChain.indexOf(coord) + 1
            val proc = "P${procNumLabel(procNum(a.portID.processorIndex))} ${a.portID.shortLabel}"
            val role = if (index == 0) "Data" else "Backup"
            Text(
                "$role: $proc · panel $pos of ${a.panelChain.size} in the run",
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace)
            )
        }
        Text(
            "Tap to close",
            color = Color.White.copy(alpha = 0.6f),
            style = MaterialTheme.typography.labelSmall
        )
    }
}
