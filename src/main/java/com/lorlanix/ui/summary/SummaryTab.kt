/*
 * Builds the desktop summary screen from the project store. It collects the store's flows, works
 * out project totals and per-screen figures, and lays them out in one lazy column: chip rows, a
 * weight breakdown and a PDF export button. The watts/amps, kg/lb and size-unit toggles are single
 * state objects handed to every chip row, so flipping one anywhere changes all rows. On each
 * click, the export copies the store's current breakout settings into fresh state holders and runs
 * the shared generate action in this composable's coroutine scope.
 */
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
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.lorlanix.gear.GearExportLists
import com.lorlanix.mobile.GenerateAction
import com.lorlanix.mobile.ProjectFileGateway
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.SummaryBreakout
import com.lorlanix.ui.LengthDisplay
import com.lorlanix.ui.dimensions
import com.lorlanix.ui.exports.SummaryStats
import com.lorlanix.ui.exports.computeSummaryStats
import com.lorlanix.ui.screenDisplayName
import java.util.UUID
import kotlin.math.ceil

/**
 * The desktop Summary tab: the project's stats chips, one chip row per screen, the weight
 * breakdown (in the Weight chip's unit) and the summary PDF export.
 */
@Composable
fun SummaryTab(store: ProjectStore, gateway: ProjectFileGateway, modifier: Modifier = Modifier) {
    val walls by store.walls.collectAsState()
    val useMetric by store.useMetric.collectAsState()
    val powerStandard by store.powerStandard.collectAsState()
    val configs by store.processorConfigs.collectAsState()
    val clipboard = LocalClipboardManager.current
    // Not keyed, so the watts/amps choice survives recomposition but is never written to the
    // store.
    val powerWatts = remember { mutableStateOf(true) }
    // Keyed on useMetric: when the project's unit setting changes, the weight and size toggles are
    // re-created to match it, which drops any local flip.
    val weightKg = remember(useMetric) { mutableStateOf(useMetric) }
    val sizeMetric = remember(useMetric) { mutableStateOf(useMetric) }
    val copied = remember { mutableStateOf(false) }
    val text = rememberTextMeasurer()
    val scope = rememberCoroutineScope()
    // The button reads working to disable itself and change its label, and error is shown as-is
    // beside it; both are handed to GenerateAction.
    val working = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // The phone Summary tab's generate, fed the store's own breakout settings at click time; the
    // PDFs go to the gateway's save dialog.
    fun exportPdfs() = GenerateAction(
        scope, working, error, store,
        mutableStateListOf<SummaryBreakout>().apply { addAll(store.summaryBreakouts.value) },
        mutableStateMapOf<UUID, UUID?>().apply { putAll(store.summaryBreakoutAssignments.value) },
        text, onShare = { pdfs -> gateway.sharePdfs(pdfs.map { it.fileName to it.bytes }) }, onDismiss = {},
        mutableStateOf(store.summaryExportForBreakout.value), mutableStateOf(store.summaryGearListByScreen.value),
    )()

    // Watts are truncated and amps rounded up, so 3060.9 W shows as "3060 W" and 12.2 A as "13 A".
    fun power(s: SummaryStats) =
        if (powerWatts.value) "${s.totalPowerWattsAdjusted.toInt()} W" else "${ceil(s.totalPowerAmpsAdjusted).toInt()} A"
    // Project totals pass the processor configs, while each screen's power below is computed
    // without them.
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
    // The screen rows skip empty walls and projectors; the items below index into this list, so
    // its order sets the row order.
    val screens = walls.filter { !it.isEmpty && !it.isProjector }
    fun screenChips(wall: ScreenWall) = listOf(
        "Resolution" to wall.resolution,
        "Size" to wall.dimensions(LengthDisplay.current(useMetric)),
        "Power" to power(computeSummaryStats(listOf(wall), powerStandard)),
    )

    LazyColumn(modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each chip comes from calling projectRow as a function with the LazyRow item
                // scope and the index.
                items(projectRow.items.size) { projectRow(this, it) }
            }
        }
        items(screens.size) { i ->
            val chips = screenChips(screens[i])
            // A new card item is built for each screen on every recomposition, sharing the same
            // toggle states as the project row.
            val card = StatsCardItem(chips, weightKg, useMetric, clipboard, powerWatts, copied)
            Text(screenDisplayName(screens[i], walls), style = MaterialTheme.typography.titleSmall)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { items(chips.size) { card(this, it) } }
        }
        item { WeightBreakdownSection(weights, weightKg.value, compact = false) }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Button(onClick = { exportPdfs() }, enabled = !working.value) {
                    Text(if (working.value) "Generating…" else "Export PDF")
                }
                Text(error.value, Modifier.padding(start = 8.dp))
            }
        }
    }
}
