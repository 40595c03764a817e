/*
 * Shows the wiring diagram for one chosen group of LED screens, with buttons to pick the group,
 * switch between signal and power, flip front and rear view, save the diagram as an image and open
 * the wiring camera. The rear-view flag lives in the store and is written straight back to it,
 * while the selection, mode and camera flag are local state. Opening the camera replaces the whole
 * tab until it closes.
 */
package com.lorlanix.ui.wiring

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.unit.dp
import com.lorlanix.mobile.WiringCameraScreen
import com.lorlanix.models.ProjectStore
import com.lorlanix.ui.exports.groupDisplayName
import com.lorlanix.ui.summary.saveWiringDiagram
import kotlinx.coroutines.launch

/**
 * The desktop Wiring tab: the routed wiring of one processor group (or lone screen) through
 * [WiringDiagram], signal or power, front or rear view, the image save and the wiring camera.
 */
@Composable
fun WiringTab(store: ProjectStore, modifier: Modifier = Modifier) {
    val walls by store.walls.collectAsState()
    val configs by store.processorConfigs.collectAsState()
    val rearView by store.wiringRearView.collectAsState()
    // Holds a key of the grouping map, either a processor group ID or a wall ID; when it is null
    // or no longer present, the first group is shown.
    var selectedKey by remember { mutableStateOf<Any?>(null) }
    var signalMode by remember { mutableStateOf(true) }
    var cameraOpen by remember { mutableStateOf(false) }
    val savedFlash = remember { mutableStateOf(false) }
    val captureLayer = rememberGraphicsLayer()
    val scope = rememberCoroutineScope()
    // Returning here skips the rest of the tab while the camera is open.
    if (cameraOpen) {
        WiringCameraScreen(store, onClose = { cameraOpen = false })
        return
    }
    // One entry per processor group; a screen outside any group stands alone.
    val groups = walls.filter { !it.isEmpty && !it.isProjector }.groupBy { it.processorGroupID ?: it.id }
    // groupBy keeps first-seen order, so the fallback is the group holding the first eligible wall
    // in the store's list.
    val group = groups[selectedKey] ?: groups.values.firstOrNull()
    Column(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A group's button is disabled when that group is the one shown, compared by identity
            // with the chosen list.
            groups.forEach { (key, g) ->
                TextButton({ selectedKey = key }, enabled = g !== group) { Text(groupDisplayName(g, walls)) }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton({ signalMode = true }, enabled = !signalMode) { Text("Signal") }
            TextButton({ signalMode = false }, enabled = signalMode) { Text("Power") }
            TextButton({ store.wiringRearView.value = false }, enabled = rearView) { Text("Front View") }
            TextButton({ store.wiringRearView.value = true }, enabled = !rearView) { Text("Rear View") }
            TextButton({ scope.launch { saveWiringDiagram(captureLayer, savedFlash) } }, enabled = group != null) { Text("Save image") }
            if (savedFlash.value) Text("Saved to Pictures", Modifier.padding(8.dp))
            TextButton({ cameraOpen = true }) { Text("Wiring Camera") }
        }
        if (group != null) {
            // Only the group's first wall is passed; the diagram also gets all walls and configs,
            // and draws into the layer that Save image captures.
            WiringDiagram(group.first(), walls, configs, Modifier.weight(1f).fillMaxWidth(),
                signalMode = signalMode, viewFromRear = rearView, captureLayer = captureLayer)
        } else {
            Text("No screens to wire yet", Modifier.padding(8.dp))
        }
    }
}
