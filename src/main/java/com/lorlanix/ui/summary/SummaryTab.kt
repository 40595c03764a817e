package com.lorlanix.ui.summary

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.lorlanix.gear.GearExportLists
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.ui.LengthDisplay
import com.lorlanix.ui.dimensions
import com.lorlanix.ui.exports.SummaryStats
import com.lorlanix.ui.exports.computeSummaryStats
import com.lorlanix.ui.exports.pdf.generateSummaryPdf
import com.lorlanix.ui.exports.pdf.generateSummaryPdfBreakouts
import com.lorlanix.ui.screenDisplayName
import kotlinx.coroutines.launch
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import kotlin.math.ceil

/**
 * The desktop Summary tab: the project's stats chips, one chip row per screen, the weight
 * breakdown (in the Weight chip's unit) and the summary PDF export.
 */
@Composable
fun SummaryTab(store: ProjectStore, modifier: Modifier = Modifier) {
    val walls by store.walls.collectAsState()
    val useMetric by store.useMetric.collectAsState()
    val powerStandard by store.powerStandard.collectAsState()
    val configs by store.processorConfigs.collectAsState()
    val clipboard = LocalClipboardManager.current
    val powerWatts = remember { mutableStateOf(true) }
    val weightKg = remember(useMetric) { mutableStateOf(useMetric) }
    val sizeMetric = remember(useMetric) { mutableStateOf(useMetric) }
    val copied = remember { mutableStateOf(false) }
    val text = rememberTextMeasurer()
    val scope = rememberCoroutineScope()
    var working by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("") }

    fun power(s: SummaryStats) =
        if (powerWatts.value) "${s.totalPowerWattsAdjusted.toInt()} W" else "${ceil(s.totalPowerAmpsAdjusted).toInt()} A"
    val stats = computeSummaryStats(store.activeWalls, powerStandard, configs)
    // The same weight rows as the PDF's weight card, so the Weight chip matches the breakdown.
    val weights = GearExportLists.unitWeights(store, walls, walls, null)
    val projectRow = StatsCardsRowItem(
        listOf(
            "Screens" to stats.logicalScreenCount.toString(),
            // As on the PDF, each projector screen adds one processor.
            "Processors" to (stats.totalProcessors + store.activeWalls.count { it.isProjector }).toString(),
            "Signal Ports" to stats.totalSignalPorts.toString(),
            "Power" to power(stats),
            "Weight" to formatWeight(weights.totalLbs(), weightKg.value),
        ),
        clipboard, powerWatts, weightKg, sizeMetric, copied,
    )
    val screens = walls.filter { !it.isEmpty && !it.isProjector }
    fun screenChips(wall: ScreenWall) = listOf(
        "Resolution" to wall.resolution,
        "Size" to wall.dimensions(LengthDisplay.current(useMetric)),
        "Power" to power(computeSummaryStats(listOf(wall), powerStandard)),
    )

    LazyColumn(modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(projectRow.items.size) { projectRow(this, it) }
            }
        }
        items(screens.size) { i ->
            val chips = screenChips(screens[i])
            val card = StatsCardItem(chips, weightKg, useMetric, clipboard, powerWatts, copied)
            Text(screenDisplayName(screens[i], walls), style = MaterialTheme.typography.titleSmall)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { items(chips.size) { card(this, it) } }
        }
        item { WeightBreakdownSection(weights, weightKg.value, compact = false) }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Button(
                    onClick = {
                        scope.launch {
                            working = true
                            status = runCatching { exportSummaryPdfs(store, text, ::pickPdfFile) }
                                .getOrElse { it.message ?: "Couldn't build the PDF" }
                            working = false
                        }
                    },
                    enabled = !working,
                ) { Text(if (working) "Generating…" else "Export PDF") }
                Text(status, Modifier.padding(start = 8.dp))
            }
        }
    }
}

/**
 * Builds the summary PDF, plus one per breakout when the project has breakouts, and writes each
 * to the file [pickFile] gives for its suggested name (null skips that file). Returns the status
 * line: the saved file names and any breakouts that could not be built.
 */
suspend fun exportSummaryPdfs(store: ProjectStore, text: TextMeasurer, pickFile: (String) -> File?): String {
    val project = generateSummaryPdf(store, text, store.summaryGearListByScreen.value)
    val breakouts = store.summaryBreakouts.value.takeIf { it.isNotEmpty() }
        ?.let { generateSummaryPdfBreakouts(store, it, store.summaryBreakoutAssignments.value, text) }
    val pdfs = listOfNotNull(project) + (breakouts?.files ?: emptyList())
    if (pdfs.isEmpty()) return "Nothing to export"
    val saved = pdfs.mapNotNull { pdf -> pickFile(pdf.fileName)?.also { it.writeBytes(pdf.bytes) }?.name }
    val failed = breakouts?.failedBreakouts ?: emptyList()
    return (if (saved.isEmpty()) "Not saved" else "Saved ${saved.joinToString()}") +
        (if (failed.isEmpty()) "" else " · Couldn't build ${failed.joinToString()}")
}

/** The system save dialog for a PDF named [suggested]; null when cancelled. */
private fun pickPdfFile(suggested: String): File? {
    val dialog = FileDialog(null as Frame?, "Save PDF", FileDialog.SAVE)
    dialog.file = suggested
    dialog.isVisible = true
    val name = dialog.file ?: return null
    return File(dialog.directory, name)
}
