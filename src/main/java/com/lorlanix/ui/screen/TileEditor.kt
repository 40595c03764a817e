/*
 * The tile editor: a dialog that paints one wall's tiles off and on, places corner and triangle
 * fixtures, halves tiles and trims half rows, with undo and redo. The edit lives in one state per
 * TileEdit field; a gesture or tool-bar action takes a TileSnap before it and commits that snap to
 * the undo stack afterwards. The wall drawn is always the edit applied to the wall, and Apply hands
 * that edit to the caller.
 */
package com.lorlanix.ui.screen

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.lorlanix.models.BigTrianglePosition
import com.lorlanix.models.CornerPosition
import com.lorlanix.models.FixtureKind
import com.lorlanix.models.HalfTile
import com.lorlanix.models.HangGapMode
import com.lorlanix.models.PlacedFixture
import com.lorlanix.models.RiggingMethod
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.TileCell
import com.lorlanix.models.TileEdit
import com.lorlanix.models.TrianglePosition
import com.lorlanix.models.activeFixtures
import com.lorlanix.models.canHalfTile
import com.lorlanix.models.fixturePlacementProblem
import com.lorlanix.models.needsHangChoice
import com.lorlanix.models.tileHeightUnits
import com.lorlanix.models.tileTopUnits
import com.lorlanix.models.unsupportedTiles
import com.lorlanix.models.unsupportedTilesWarning
import com.lorlanix.ui.LocalTourPopover
import kotlin.math.floor

/** A tool-bar icon: draws itself into the scope in the colour given. */
internal typealias TileIcon = (DrawScope, Color) -> Unit

// ── Edit state ────────────────────────────────────────────────────────────────

internal fun snap(
    tiles: MutableState<Set<TileCell>>, placed: MutableState<List<PlacedFixture>>,
    corners: MutableState<Set<CornerPosition>>, triangles: MutableState<Set<TrianglePosition>>,
    bigTriangles: MutableState<Set<BigTrianglePosition>>, mode: MutableState<HangGapMode>,
    rigging: MutableState<RiggingMethod>, firstHalf: MutableState<Boolean>, lastHalf: MutableState<Boolean>,
    halves: MutableState<Set<HalfTile>>,
): TileSnap = TileSnap(
    tiles.value, placed.value, corners.value, triangles.value, bigTriangles.value,
    mode.value, rigging.value, firstHalf.value, lastHalf.value, halves.value,
)

/** The edit that gives the wall this snapshot's tiles, fixtures and trims. */
internal fun TileSnap.toEdit(): TileEdit =
    TileEdit(tiles, mode, rigging, placed, corners, triangles, bigTriangles, halves, firstHalf, lastHalf)

internal fun readTool(tool: MutableState<TileTool>): TileTool = tool.value

internal fun setHover(hover: MutableState<Offset?>, p: Offset) { hover.value = p }

/**
 * The tile under [p] on the drawn [preview]: columns are [panelW] wide, and rows follow the
 * preview's tile tops and heights in units of [panelH], so half rows take half a panel. Null off
 * the grid.
 */
internal fun cellAt(panelW: Float, wall: ScreenWall, panelH: Float, preview: ScreenWall, p: Offset): TileCell? {
    val col = floor(p.x / panelW).toInt()
    val units = p.y / panelH
    val row = (0 until preview.heightRows).firstOrNull {
        units >= preview.tileTopUnits(it) && units < preview.tileTopUnits(it) + preview.tileHeightUnits(it)
    }
    return if (col in 0 until wall.widthPanels && row != null) TileCell(col, row) else null
}

/** The corner of [cell] nearest to [p]. */
internal fun cornerAt(panelW: Float, panelH: Float, preview: ScreenWall, cell: TileCell, p: Offset): CornerPosition {
    val left = p.x - cell.col * panelW < panelW / 2f
    val top = p.y / panelH - preview.tileTopUnits(cell.row) < preview.tileHeightUnits(cell.row) / 2f
    return when {
        top -> if (left) CornerPosition.TL else CornerPosition.TR
        else -> if (left) CornerPosition.BL else CornerPosition.BR
    }
}

/** Takes every fixture off [cell]: placed ones and those the wall's corner sets put there. */
internal fun clearFixturesOn(
    wall: ScreenWall, placed: MutableState<List<PlacedFixture>>, corners: MutableState<Set<CornerPosition>>,
    triangles: MutableState<Set<TrianglePosition>>, bigTriangles: MutableState<Set<BigTrianglePosition>>,
    cell: TileCell,
) {
    // A corner-set entry sits on the wall's corner tile of its side.
    fun on(isLeft: Boolean, isTop: Boolean) =
        TileCell(if (isLeft) 0 else wall.widthPanels - 1, if (isTop) 0 else wall.heightRows - 1) == cell
    placed.value = placed.value.filterNot { it.col == cell.col && it.row == cell.row }
    corners.value = corners.value.filterTo(mutableSetOf()) { !on(it.isLeft, it.isTop) }
    triangles.value = triangles.value.filterTo(mutableSetOf()) { !on(it.isLeft, it.isTop) }
    bigTriangles.value = bigTriangles.value.filterTo(mutableSetOf()) { !on(it.isLeft, it.isTop) }
}

/**
 * Takes the [kind] fixture at [cell]'s [corner] off when it is there; otherwise places it, unless
 * [ScreenWall.fixturePlacementProblem] names a problem, which is then shown instead.
 */
internal fun toggleFixture(
    wall: ScreenWall, problem: MutableState<String?>, tiles: MutableState<Set<TileCell>>,
    mode: MutableState<HangGapMode>, rigging: MutableState<RiggingMethod>, placed: MutableState<List<PlacedFixture>>,
    corners: MutableState<Set<CornerPosition>>, triangles: MutableState<Set<TrianglePosition>>,
    bigTriangles: MutableState<Set<BigTrianglePosition>>, firstHalf: MutableState<Boolean>,
    lastHalf: MutableState<Boolean>, halves: MutableState<Set<HalfTile>>,
    cell: TileCell, kind: FixtureKind, corner: CornerPosition,
) {
    val f = PlacedFixture(cell.col, cell.row, kind, corner)
    val current = snap(tiles, placed, corners, triangles, bigTriangles, mode, rigging, firstHalf, lastHalf, halves)
        .toEdit().applyTo(wall)
    if (f in current.activeFixtures) {
        problem.value = null
        // Not in the placed list, so one of the corner sets implies it.
        if (f in placed.value) placed.value = placed.value - f
        else when (kind) {
            FixtureKind.ROUND_CORNER -> corners.value = corners.value - corner
            FixtureKind.TRIANGLE -> triangles.value = triangles.value.filterTo(mutableSetOf()) { it.rawValue != corner.rawValue }
            FixtureKind.BIG_TRIANGLE -> bigTriangles.value = bigTriangles.value.filterTo(mutableSetOf()) { it.rawValue != corner.rawValue }
        }
        return
    }
    problem.value = current.fixturePlacementProblem(cell.col, cell.row, kind, corner)
    if (problem.value == null) placed.value = placed.value + f
}

/**
 * Makes [cell] a half tile keeping its top half ([keepTop]) or bottom half; the same half again
 * makes it a full tile, the other half switches sides. A tile that cannot be halved shows why.
 */
internal fun toggleHalfTile(
    problem: MutableState<String?>, halves: MutableState<Set<HalfTile>>, wall: ScreenWall,
    tiles: MutableState<Set<TileCell>>, mode: MutableState<HangGapMode>, rigging: MutableState<RiggingMethod>,
    placed: MutableState<List<PlacedFixture>>, corners: MutableState<Set<CornerPosition>>,
    triangles: MutableState<Set<TrianglePosition>>, bigTriangles: MutableState<Set<BigTrianglePosition>>,
    firstHalf: MutableState<Boolean>, lastHalf: MutableState<Boolean>, cell: TileCell, keepTop: Boolean,
) {
    val old = halves.value.firstOrNull { it.col == cell.col && it.row == cell.row }
    halves.value = halves.value - setOfNotNull(old)
    problem.value = null
    if (old?.keepTop == keepTop) return
    val current = snap(tiles, placed, corners, triangles, bigTriangles, mode, rigging, firstHalf, lastHalf, halves)
        .toEdit().applyTo(wall)
    if (current.canHalfTile(cell.col, cell.row)) halves.value = halves.value + HalfTile(cell.col, cell.row, keepTop)
    else problem.value = "That tile can't be a half tile: it is off, holds a fixture, or the product has no half panels"
}

/**
 * After a gesture: asks for a hang-gap choice when the edit first leaves a hanging wall with a gap
 * or an uneven top, and warns when it first leaves tiles of a floor wall with nothing under them.
 */
internal fun afterEdit(
    wall: ScreenWall, tiles: MutableState<Set<TileCell>>, mode: MutableState<HangGapMode>,
    rigging: MutableState<RiggingMethod>, placed: MutableState<List<PlacedFixture>>,
    corners: MutableState<Set<CornerPosition>>, triangles: MutableState<Set<TrianglePosition>>,
    bigTriangles: MutableState<Set<BigTrianglePosition>>, firstHalf: MutableState<Boolean>,
    lastHalf: MutableState<Boolean>, halves: MutableState<Set<HalfTile>>,
    askHang: MutableState<Boolean>, askFloor: MutableState<Boolean>, before: TileSnap,
) {
    val now = snap(tiles, placed, corners, triangles, bigTriangles, mode, rigging, firstHalf, lastHalf, halves)
        .toEdit().applyTo(wall)
    val was = before.toEdit().applyTo(wall)
    if (now.needsHangChoice && !was.needsHangChoice) askHang.value = true
    if (now.rigging == RiggingMethod.FLOOR && !now.unsupportedTiles.all { it in was.unsupportedTiles }) askFloor.value = true
}

/** Puts [before] on the undo stack when the state has changed since, and drops the redo stack. */
internal fun commit(
    undo: SnapshotStateList<TileSnap>, redo: SnapshotStateList<TileSnap>,
    tiles: MutableState<Set<TileCell>>, placed: MutableState<List<PlacedFixture>>,
    corners: MutableState<Set<CornerPosition>>, triangles: MutableState<Set<TrianglePosition>>,
    bigTriangles: MutableState<Set<BigTrianglePosition>>, mode: MutableState<HangGapMode>,
    rigging: MutableState<RiggingMethod>, firstHalf: MutableState<Boolean>, lastHalf: MutableState<Boolean>,
    halves: MutableState<Set<HalfTile>>, before: TileSnap,
) {
    if (snap(tiles, placed, corners, triangles, bigTriangles, mode, rigging, firstHalf, lastHalf, halves) == before) return
    undo.add(before)
    redo.clear()
}

/**
 * Steps back: the newest snapshot of [from] becomes the state, and the state it replaces goes on
 * [to]. Nothing happens when [from] is empty.
 */
internal fun undoStep(
    from: SnapshotStateList<TileSnap>, to: SnapshotStateList<TileSnap>,
    tiles: MutableState<Set<TileCell>>, placed: MutableState<List<PlacedFixture>>,
    corners: MutableState<Set<CornerPosition>>, triangles: MutableState<Set<TrianglePosition>>,
    bigTriangles: MutableState<Set<BigTrianglePosition>>, mode: MutableState<HangGapMode>,
    rigging: MutableState<RiggingMethod>, firstHalf: MutableState<Boolean>, lastHalf: MutableState<Boolean>,
    halves: MutableState<Set<HalfTile>>, problem: MutableState<String?>,
) {
    if (from.isEmpty()) return
    to.add(snap(tiles, placed, corners, triangles, bigTriangles, mode, rigging, firstHalf, lastHalf, halves))
    val s = from.removeAt(from.lastIndex)
    tiles.value = s.tiles; placed.value = s.placed; corners.value = s.corners; triangles.value = s.triangles
    bigTriangles.value = s.bigTriangles; s.mode?.let { mode.value = it }; rigging.value = s.rigging
    firstHalf.value = s.firstHalf; lastHalf.value = s.lastHalf; halves.value = s.halves
    problem.value = null
}

/** Redo is an undo taken from the redo stack, with the replaced state going back on the undo stack. */
internal fun redoStep(
    redo: SnapshotStateList<TileSnap>, undo: SnapshotStateList<TileSnap>,
    tiles: MutableState<Set<TileCell>>, placed: MutableState<List<PlacedFixture>>,
    corners: MutableState<Set<CornerPosition>>, triangles: MutableState<Set<TrianglePosition>>,
    bigTriangles: MutableState<Set<BigTrianglePosition>>, mode: MutableState<HangGapMode>,
    rigging: MutableState<RiggingMethod>, firstHalf: MutableState<Boolean>, lastHalf: MutableState<Boolean>,
    halves: MutableState<Set<HalfTile>>, problem: MutableState<String?>,
) = undoStep(redo, undo, tiles, placed, corners, triangles, bigTriangles, mode, rigging, firstHalf, lastHalf, halves, problem)

// ── Icon painters ─────────────────────────────────────────────────────────────

private fun DrawScope.tileBox(c: Color, filled: Boolean, x: Float = 0f, y: Float = 0f, w: Float = size.width, h: Float = size.height) =
    drawRect(c, Offset(x, y), Size(w, h), style = if (filled) androidx.compose.ui.graphics.drawscope.Fill else Stroke(1.5f))

/** Four tiles, all lit. */
internal fun DrawScope.iconAllOn(c: Color) {
    val h = size.width / 2f
    for (x in 0..1) for (y in 0..1) tileBox(c, true, x * h + 1f, y * h + 1f, h - 2f, h - 2f)
}

/** A crossed-out box: every fixture taken away. */
internal fun DrawScope.iconClear(c: Color) {
    tileBox(c, false)
    drawLine(c, Offset.Zero, Offset(size.width, size.height), 1.5f)
    drawLine(c, Offset(0f, size.height), Offset(size.width, 0f), 1.5f)
}

/** A tile with only its top half lit. */
internal fun DrawScope.iconHalf(c: Color) {
    tileBox(c, false)
    tileBox(c, true, h = size.height / 2f)
}

/** A row of three half-height tiles, lit when the half row is [on]. */
internal fun DrawScope.iconHalfRow(c: Color, on: Boolean) {
    val w = size.width / 3f
    for (i in 0..2) tileBox(c, on, i * w + 1f, size.height / 4f, w - 2f, size.height / 2f)
}

/** An arrow turning back on itself: every tile on and every fixture and half tile gone. */
internal fun DrawScope.iconReset(c: Color) {
    drawArc(c, 30f, 300f, false, style = Stroke(1.5f))
    drawLine(c, Offset(size.width, size.height / 2f), Offset(size.width * 0.75f, size.height * 0.3f), 1.5f)
}

/** A lit tile. */
internal fun DrawScope.iconSwitchOn(c: Color) = tileBox(c, true)

/** An unlit tile with a slash. */
internal fun DrawScope.iconSwitchOff(c: Color) {
    tileBox(c, false)
    drawLine(c, Offset(0f, size.height), Offset(size.width, 0f), 1.5f)
}

/** The fixture's cut in a tile: a quarter round, a small triangle or a whole-tile triangle. */
internal fun DrawScope.iconFixture(kind: FixtureKind, c: Color) {
    tileBox(c, false)
    val w = size.width; val h = size.height
    when (kind) {
        FixtureKind.ROUND_CORNER -> drawArc(c, 180f, 90f, true, size = Size(2f * w, 2f * h))
        FixtureKind.TRIANGLE -> drawPath(Path().apply { moveTo(0f, 0f); lineTo(w, 0f); lineTo(0f, h / 2f); close() }, c)
        FixtureKind.BIG_TRIANGLE -> drawPath(Path().apply { moveTo(0f, 0f); lineTo(w, 0f); lineTo(0f, h); close() }, c)
    }
}

/** An arrow curving back to the left. */
internal fun DrawScope.iconUndo(c: Color) {
    val w = size.width; val h = size.height
    drawArc(c, -90f, 180f, false, Offset(w * 0.2f, h * 0.2f), Size(w * 0.7f, h * 0.6f), style = Stroke(1.5f))
    drawLine(c, Offset(w * 0.55f, h * 0.2f), Offset(w * 0.3f, h * 0.2f), 1.5f)
    drawLine(c, Offset(w * 0.3f, h * 0.2f), Offset(w * 0.45f, h * 0.05f), 1.5f)
    drawLine(c, Offset(w * 0.3f, h * 0.2f), Offset(w * 0.45f, h * 0.35f), 1.5f)
}

// ── Dialog ────────────────────────────────────────────────────────────────────

@Composable
private fun TileIconButton(icon: TileIcon, label: String, selected: Boolean = false, onClick: () -> Unit) {
    val tint = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
    TextButton(onClick) {
        Canvas(Modifier.size(16.dp)) { icon(this, tint) }
        Spacer(Modifier.width(6.dp))
        Text(label, color = tint)
    }
}

/**
 * Edits [wall]'s tiles; Apply hands the edit to [onApply], a tap beside the card or Cancel calls
 * [onDismiss]. Cmd/Ctrl-Z undoes, Cmd/Ctrl-Shift-Z or Cmd/Ctrl-Y redoes.
 */
@Composable
fun TileEditorDialog(wall: ScreenWall, onApply: (TileEdit) -> Unit, onDismiss: () -> Unit) {
    val tiles = remember { mutableStateOf(wall.disabledTiles) }
    val placed = remember { mutableStateOf(wall.placedFixtures) }
    val corners = remember { mutableStateOf(wall.cornerTiles) }
    val triangles = remember { mutableStateOf(wall.triangleTiles) }
    val bigTriangles = remember { mutableStateOf(wall.bigTriangleTiles) }
    val mode = remember { mutableStateOf(wall.hangGapMode ?: HangGapMode.STRUCTURE) }
    val rigging = remember { mutableStateOf(wall.rigging) }
    val firstHalf = remember { mutableStateOf(wall.firstRowHalf) }
    val lastHalf = remember { mutableStateOf(wall.lastRowHalf) }
    val halves = remember { mutableStateOf(wall.halfTiles) }
    val tool = remember { mutableStateOf(TileTool.DISABLE) }
    val problem = remember { mutableStateOf<String?>(null) }
    val askHang = remember { mutableStateOf(false) }
    val askFloor = remember { mutableStateOf(false) }
    val hover = remember { mutableStateOf<Offset?>(null) }
    val undo = remember { mutableStateListOf<TileSnap>() }
    val redo = remember { mutableStateListOf<TileSnap>() }
    val focus = remember { FocusRequester() }
    val tour = LocalTourPopover.current
    fun now() = snap(tiles, placed, corners, triangles, bigTriangles, mode, rigging, firstHalf, lastHalf, halves)
    val preview = now().toEdit().applyTo(wall)
    // Tool-bar actions are one undo step each.
    fun act(change: () -> Unit) {
        val before = now()
        change()
        commit(undo, redo, tiles, placed, corners, triangles, bigTriangles, mode, rigging, firstHalf, lastHalf, halves, before)
    }

    // One panel is at most 48 dp wide and the grid at most 640 × 400 dp.
    val panelW = with(LocalDensity.current) {
        minOf(48.dp.toPx(), 640.dp.toPx() / wall.widthPanels, 400.dp.toPx() / (wall.heightPanels.toFloat().coerceAtLeast(0.5f) * wall.panelAspect.toFloat()))
    }
    val panelH = panelW * wall.panelAspect.toFloat()
    // Rebuilt only when the geometry changes, so a stroke is not restarted as it paints.
    val painter = remember(panelW, firstHalf.value, lastHalf.value) {
        DisableTilesPointerHandler(
            tiles, placed, corners, triangles, bigTriangles, mode, rigging, firstHalf, lastHalf, halves, tool,
            panelW, wall, panelH, preview, problem, askHang, askFloor, undo, redo, hover,
        )
    }
    DisposableEffect(tour) {
        tour?.reportShown(true)
        EditTilesButtonDisposable(tour)
    }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(
            Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.3f)).pointerInput(tour, TapDismissHandler(tour, onDismiss)),
            contentAlignment = Alignment.Center,
        ) {
            Surface(Modifier.pointerInput(Unit) { detectTapGestures { } }, shape = MaterialTheme.shapes.large) {
                Column(
                    Modifier.padding(16.dp)
                        .onPreviewKeyEvent(UndoRedoKeyHandler(redo, undo, tiles, placed, corners, triangles, bigTriangles, mode, rigging, firstHalf, lastHalf, halves, problem))
                        .focusRequester(focus).focusable(),
                ) {
                    FlowRow {
                        TileTool.entries.forEach { t ->
                            val icon: TileIcon = when (t) {
                                TileTool.DISABLE -> SwitchOffIcon
                                TileTool.ENABLE -> SwitchOnIcon
                                TileTool.HALF -> HalfIcon
                                else -> FixtureIcon(t)
                            }
                            TileIconButton(icon, t.label, tool.value == t) { tool.value = t }
                        }
                    }
                    FlowRow {
                        TileIconButton(AllOnIcon, "All On") { act { tiles.value = emptySet() } }
                        TileIconButton(ClearIcon, "Clear Fixtures") {
                            act { placed.value = emptyList(); corners.value = emptySet(); triangles.value = emptySet(); bigTriangles.value = emptySet() }
                        }
                        if (wall.supportsHalfPanel) {
                            TileIconButton(if (firstHalf.value) HalfRowOnIcon else HalfRowOffIcon, "Half Top Row") { act { firstHalf.value = !firstHalf.value } }
                            TileIconButton(if (lastHalf.value) HalfRowOnIcon else HalfRowOffIcon, "Half Bottom Row") { act { lastHalf.value = !lastHalf.value } }
                        }
                        TileIconButton(ResetIcon, "Reset") {
                            act {
                                tiles.value = emptySet(); placed.value = emptyList(); corners.value = emptySet()
                                triangles.value = emptySet(); bigTriangles.value = emptySet(); halves.value = emptySet()
                            }
                        }
                        TileIconButton(UndoIcon, "Undo") { undoStep(undo, redo, tiles, placed, corners, triangles, bigTriangles, mode, rigging, firstHalf, lastHalf, halves, problem) }
                        TileIconButton(iconRedo, "Redo") { redoStep(redo, undo, tiles, placed, corners, triangles, bigTriangles, mode, rigging, firstHalf, lastHalf, halves, problem) }
                    }
                    val density = LocalDensity.current
                    Box(
                        Modifier
                            .size(with(density) { (panelW * wall.widthPanels).toDp() }, with(density) { (panelH * preview.heightPanels.toFloat()).toDp() })
                            .pointerInput(painter, painter)
                            .pointerInput(Unit, HoverPointerInput(hover)),
                    ) {
                        ScreenGridView(preview, panelW, Modifier.fillMaxSize(), showDisabledTiles = true, showLabels = false, showGuideLines = false, useGroupCrop = false)
                        Canvas(Modifier.fillMaxSize()) {
                            val cell = hover.value?.let { cellAt(panelW, wall, panelH, preview, it) } ?: return@Canvas
                            drawRect(
                                Color.White, Offset(cell.col * panelW, preview.tileTopUnits(cell.row) * panelH),
                                Size(panelW, preview.tileHeightUnits(cell.row) * panelH), style = Stroke(2f),
                            )
                        }
                    }
                    problem.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    Row(Modifier.align(Alignment.End)) {
                        TextButton(onDismiss) { Text("Cancel") }
                        Button({ onApply(now().toEdit()) }) { Text("Apply") }
                    }
                }
                // Run here, once the card and its focus requester are laid out, so the keys reach it.
                LaunchedEffect(Unit, block = FocusRequestEffect(focus))
            }
        }
    }

    if (askHang.value) AlertDialog(
        onDismissRequest = { askHang.value = false },
        title = { Text("Tiles hang below a gap") },
        text = { Text("Some tiles have no tile above them. How is the wall hung?") },
        confirmButton = {
            HangGapMode.entries.forEach { m -> TextButton({ mode.value = m; askHang.value = false }) { Text(m.label) } }
        },
        dismissButton = { TextButton({ rigging.value = RiggingMethod.FLOOR; askHang.value = false }) { Text("It stands on the floor") } },
    )
    if (askFloor.value) AlertDialog(
        onDismissRequest = { askFloor.value = false },
        title = { Text("Tiles with nothing under them") },
        text = { Text(preview.unsupportedTilesWarning ?: "") },
        confirmButton = { TextButton({ askFloor.value = false }) { Text("Keep it on the floor") } },
        dismissButton = { TextButton({ rigging.value = RiggingMethod.HANGING; askFloor.value = false }) { Text("It hangs") } },
    )
}
