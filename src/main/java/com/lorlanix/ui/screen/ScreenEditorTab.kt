/*
 * Shows the project's walls on a layout canvas, with a strip below it for the selected wall. The
 * walls, colours, unit setting and logos are collected from the store as state, while the
 * selection and the tile-dialog flag are local remembered state. On each recomposition the
 * selection is looked up again in the current wall list, so the strip, the Edit Tiles button and
 * the dialog follow that wall's latest data. Tile edits go from TileEditorDialog to applyTileEdit,
 * and curve edits go from CurveSketchPad to transformWall, both keyed by the wall's id as a
 * string.
 */
package com.lorlanix.ui.screen

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.lorlanix.models.CurveMode
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.supportsDisabledTiles
import com.lorlanix.routing.CurveSketchFit
import com.lorlanix.ui.screenDisplayName
import java.util.UUID
import org.jetbrains.compose.resources.decodeToImageBitmap

/**
 * The desktop Screen Editor tab: the project's walls on the group layout canvas, where a click
 * selects a wall and a drag moves it. The selected wall's tiles open in [TileEditorDialog], whose
 * edit goes to [ProjectStore.applyTileEdit]; a wall that can curve gets the curve sketch pad.
 * The canvas overlays follow the store's overlay flags; the name pills and per-group overlays save
 * their own moves, the whole-canvas logo and SMPTE overlays stay fixed (their drag box would cover
 * the walls).
 */
@Composable
fun ScreenEditorTab(store: ProjectStore, producerMode: Boolean, modifier: Modifier = Modifier) {
    val walls by store.walls.collectAsState()
    val customColors by store.customColors.collectAsState()
    val useMetric by store.useMetric.collectAsState()
    val logos by store.logos.collectAsState()
    val logoId by store.selectedLogoID.collectAsState()
    // The decode runs only when the logo list or the selected id changes. If decoding throws,
    // runCatching turns it into null, and the canvas simply gets no logo.
    val logo = remember(logos, logoId) { logos.firstOrNull { it.id == logoId }?.let { runCatching { it.imageData.decodeToImageBitmap() }.getOrNull() } }
    var selectedId by remember { mutableStateOf<UUID?>(null) }
    var editingTiles by remember { mutableStateOf(false) }
    // This is null when nothing is selected or the selected id is no longer among the walls.
    val wall = walls.firstOrNull { it.id == selectedId }
    Column(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(wall?.let { screenDisplayName(it, walls) } ?: "Click a screen to select it", Modifier.padding(8.dp))
            Button({ editingTiles = true }, enabled = wall != null && wall.supportsDisabledTiles) { Text("Edit Tiles") }
        }
        // The weight gives the canvas whatever height the header row and the 220 dp strip leave
        // over, and the constraints pass that size on in pixels.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            GroupLayoutCanvas(
                walls, store, Modifier.fillMaxSize(),
                containerWidth = constraints.maxWidth.toFloat(), containerHeight = constraints.maxHeight.toFloat(),
                showTitles = store.overlayShowTitles, showProcessorZones = store.overlayShowProcessorZones,
                showCoords = store.overlayShowCoords, showPanelLabels = store.overlayShowLabels,
                showGapSpacing = store.producerShowGapSpacing, showGuideLines = store.overlayShowGuides,
                showSmpte = store.overlayShowSmpte, logoImageBitmap = logo.takeIf { store.overlayShowLogo },
                useMetric = useMetric, producerMode = producerMode,
                selectedWallId = selectedId?.toString(), onWallClick = { selectedId = it },
            )
        }
        // The strip appears only when a wall is selected.
        if (wall != null) Row(Modifier.fillMaxWidth().height(220.dp)) {
            if (!wall.isEmpty) {
                BoxWithConstraints(Modifier.weight(1f).fillMaxHeight()) {
                    // This is the largest panel width that fits both ways. For example, a 600 ×
                    // 200 px box holding 10 columns at width ratio 1 and 4 rows at aspect 1 gives
                    // min(60, 50) = 50 px.
                    val panelW = minOf(
                        constraints.maxWidth / (wall.widthPanels * wall.effectivePanelWidthRatio.toFloat()),
                        constraints.maxHeight / (wall.heightPanels.toFloat() * wall.panelAspect.toFloat()),
                    )
                    // The grid's pixel size is turned back into dp for Modifier.size; in the
                    // example above that is 500 × 200 px.
                    val gridSize = with(LocalDensity.current) {
                        DpSize((panelW * wall.widthPanels * wall.effectivePanelWidthRatio.toFloat()).toDp(), (panelW * wall.heightPanels.toFloat() * wall.panelAspect.toFloat()).toDp())
                    }
                    ScreenGridView(
                        wall, panelW, Modifier.size(gridSize), showProcessorZones = store.overlayShowProcessorZones, showTitle = store.overlayShowTitles,
                        showLabels = store.overlayShowLabels, showSmpte = store.overlayShowSmpte, customColors = customColors,
                    )
                }
            }
            // The pad and the grid each take weight 1f, so they split the row; on an empty wall
            // the pad takes all of it.
            if (wall.supportsCurve) {
                val intra = wall.curveModeResolved == CurveMode.INTRA_PANEL
                // The fit closure reads the wall's segment count, detents and panel width. A
                // commit copies only curveAngles onto the wall.
                CurveSketchPad(
                    wall.panelWidthMM, wall.curveAngles, intra, wall.curveSegmentCount,
                    fit = { CurveSketchFit.fit(it, wall.curveSegmentCount, intra, wall.curveDetentsResolved, wall.panelWidthMM) },
                    onCommit = { angles -> store.transformWall(wall.id.toString()) { it.copy(curveAngles = angles) } },
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                )
            }
        }
    }
    // Both Apply and dismiss clear the flag, and Apply sends the edit before the flag is cleared.
    if (editingTiles && wall != null) {
        TileEditorDialog(wall, onApply = { store.applyTileEdit(wall.id.toString(), it); editingTiles = false }, onDismiss = { editingTiles = false })
    }
}
