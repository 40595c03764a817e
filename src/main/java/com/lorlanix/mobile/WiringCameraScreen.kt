package com.lorlanix.mobile

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.lorlanix.livemonitor.BromptonClient
import com.lorlanix.livemonitor.WallProcessor
import com.lorlanix.livemonitor.brokenRunPorts
import com.lorlanix.livemonitor.wallProcessors
import com.lorlanix.models.PanelCoord
import com.lorlanix.models.ProcessorConfig
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.XDPortID
import com.lorlanix.models.XDSection
import com.lorlanix.models.procNumLabel
import com.lorlanix.platform.currentEpochMillis
import com.lorlanix.ui.arwiring.ArCorner
import com.lorlanix.ui.arwiring.CameraCode
import com.lorlanix.ui.arwiring.CameraCodeFeed
import com.lorlanix.ui.arwiring.Homography
import com.lorlanix.ui.arwiring.WiringCameraOverlay
import com.lorlanix.ui.arwiring.arFitFromCodes
import com.lorlanix.ui.arwiring.arMarkerPayload
import com.lorlanix.ui.arwiring.arPanelAt
import com.lorlanix.ui.arwiring.arWallKey
import com.lorlanix.ui.arwiring.arWallSize
import com.lorlanix.ui.arwiring.cameraAccessDenied
import com.lorlanix.ui.arwiring.parseArMarker
import com.lorlanix.ui.arwiring.rememberUprightRotation
import com.lorlanix.ui.arwiring.wiringCameraSupported
import com.lorlanix.ui.wiring.globalProcessorOffset
import com.lorlanix.ui.wiring.processingProcNumberFor
import java.util.UUID
import kotlin.math.min
import kotlin.math.round
import kotlinx.coroutines.delay

// ── AR wiring camera ─────────────────────────────────────────────────────────
// Full-screen live view: the camera feed fills the display and the wall's
// wiring overlay is drawn over it. It aligns two ways:
//   - MARKERS (automatic): decodes the corner markers and solves a homography
//     from them.
//   - MANUAL: four corner handles dragged onto the screen's corners.

@Composable
fun WiringCameraScreen(store: ProjectStore, onClose: () -> Unit) {
    val walls by store.walls.collectAsState()
    val configs by store.processorConfigs.collectAsState()
    // Empty walls and projectors are left out and never offered for picking.
    val screens = remember(walls) { walls.filter { !it.isEmpty && !it.isProjector } }

    // Set once, from the screens of the first composition; later changes to walls do not reset it.
    val wallIdState = remember { mutableStateOf(screens.firstOrNull()?.id) }
    var wallId by wallIdState
    val pickedByUserState = remember { mutableStateOf(false) }
    var pickedByUser by pickedByUserState
    // Falls back to the first screen when the chosen id is no longer among the screens, and is
    // null only when there are none.
    val wall = screens.firstOrNull { it.id == wallId } ?: screens.firstOrNull()

    val modeState = remember { mutableStateOf(AlignMode.MARKERS) }
    var mode by modeState
    val viewSizeState = remember { mutableStateOf(IntSize.Zero) }
    var viewSize by viewSizeState
    val markerCornersState = remember { mutableStateOf<List<Offset>?>(null) }
    var markerCorners by markerCornersState
    val markerCountState = remember { mutableStateOf(0) }
    var markerCount by markerCountState
    // Corner markers seen at the last full lock.
    val lastMarkersState = remember {
        mutableStateOf<Map<ArCorner, Offset>>(emptyMap())
    }
    var lastMarkers by lastMarkersState
    val lastLockAtState = remember { mutableStateOf(0L) }
    var lastLockAt by lastLockAtState
    // Coarse clock that ticks while the camera is open so the lock status can expire
    // and the status text updates without any decoded code arriving.
    var now by remember { mutableStateOf(currentEpochMillis()) }
    // Runs for as long as this screen is shown and is cancelled when it leaves.
    LaunchedEffect(Unit) {
        while (true) {
            delay(250)
            now = currentEpochMillis()
        }
    }
    // Last tapped panel, shown in the info card.
    val tappedState = remember {
        mutableStateOf<PanelCoord?>(null)
    }
    var tapped by tappedState
    // Camera zoom and the range the camera reports for it.
    val zoomState = remember { mutableStateOf(1f) }
    var zoom by zoomState
    val zoomMinState = remember { mutableStateOf(1f) }
    var zoomMin by zoomMinState
    // Stays 1 until the camera reports its range. The slider's upper bound is the larger of this
    // and zoom, so the current zoom is always inside the range.
    val zoomMaxState = remember { mutableStateOf(1f) }
    var zoomMax by zoomMaxState

    // Rotation that keeps the controls upright with the device.
    val uprightDeg = rememberUprightRotation()

    val liveState = remember { mutableStateOf(true) }
    var live by liveState
    var procLive by remember { mutableStateOf<List<ProcLive>>(emptyList()) }
    // Processors related to this wall.
    val procs = remember(wall?.id, walls, configs) {
        if (wall == null) emptyList() else wallProcessors(wall, walls, configs)
    }
    // Processor liveness for this wall: while live is on, fetch each processor
    // in turn once a second. State resets when the processors change.
    LaunchedEffect(procs, live) {
        // Cleared on every restart, so the status shows "Checking…" until the first round
        // completes. When live is off nothing is fetched.
        procLive = emptyList()
        if (!live) return@LaunchedEffect
        while (true) {
            // The whole list is replaced only after every processor has been fetched, so all
            // status lines update together.
            procLive = procs.map { p -> ProcLive(p, BromptonClient.fetch(p.ip, 1500)) }
            delay(1000)
        }
    }
    // Ports the processors report as broken runs.
    val faultPorts = remember(procLive) {
        // A processor without a snapshot adds no ports; the set drops duplicates.
        procLive.flatMap { pl ->
            pl.snap?.let { brokenRunPorts(pl.proc.processorIndex, it) } ?: emptySet()
        }.toSet()
    }

    val wallSize = remember(wall) { wall?.let { arWallSize(it) } }
    // Null until corners exist, in which case the overlay and tap lookup get no homography.
    val homography = remember(markerCorners, wallSize) {
        val size = wallSize
        val corners = markerCorners
        if (size == null || corners == null) {
            null
        } else {
            Homography.fromCorners(size.width, size.height, corners)
        }
    }

    // 56 dp in pixels: the grab radius of a corner handle.
    val density = LocalDensity.current
    val handleGrab = with(density) { 56.dp.toPx() }

    // Handles the codes decoded from one camera frame through the wall-aware fit below.
    fun onCodes(codes: List<CameraCode>) {
        val wallBefore = wallIdState.value
        onCodes(
            screens, modeState, pickedByUserState, wallIdState, markerCornersState,
            lastMarkersState, markerCountState, lastLockAtState, codes,
        )
        // A panel tapped on the previous wall does not belong to the new one.
        if (wallIdState.value != wallBefore) tapped = null
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .onSizeChanged { viewSize = it },
    ) {
        // Live camera feed that decodes the corner markers; where it is not
        // supported, Corners mode still works.
        if (wiringCameraSupported) {
            CameraCodeFeed(
                modifier = Modifier.fillMaxSize(),
                onCodes = ::onCodes,
                zoom = zoom,
                onZoomRange = remember {
                    { min, max ->
                        zoomMin = min
                        zoomMax = max
                    }
                },
            )
        }

        // Wiring overlay for the wall, mapped through the current homography.
        if (wall != null) {
            WiringCameraOverlay(wall, walls, configs, homography, faultPorts, Modifier.fillMaxSize())
        }

        // -1 means no handle is held; drawMarkers also receives it.
        val dragIdxState = remember { mutableStateOf(-1) }
        var dragIdx by dragIdxState
        // Tap to inspect a panel under the finger: projects the touch back
        // onto the wall plane through the current homography.
        Box(
            Modifier
                .fillMaxSize()
                .pointerInput(wall?.id, homography) {
                    // Keyed on the wall id and homography so the tap handler restarts with their
                    // current values.
                    detectTapGestures { offset ->
                        tapped = if (wall != null && homography != null) {
                            arPanelAt(wall, homography, offset)
                        } else {
                            null
                        }
                    }
                }
                // Manual corner dragging.
                .pointerInput(mode, wallSize) {
                    // Restarts whenever the mode or wall size changes. Outside MANUAL it returns at once, so no
                    // drag is detected.
                    if (mode != AlignMode.MANUAL) return@pointerInput
                    // If there are no corners yet, the first drag seeds the defaults and keeps
                    // them. If no defaults can be built, the drag grabs nothing.
                    detectDragGestures(
                        onDragStart = { offset ->
                            val corners = markerCorners
                                ?: defaultCorners(wallSize, viewSizeState).also { markerCorners = it }
                                ?: return@detectDragGestures
                            // Grab the nearest handle if it is within reach.
                            dragIdx = corners.indices
                                .minByOrNull { (corners[it] - offset).getDistance() }
                                ?.takeIf { (corners[it] - offset).getDistance() < handleGrab }
                                ?: -1
                        },
                        onDragEnd = { dragIdx = -1 },
                        onDrag = { change, delta ->
                            val corners = markerCorners ?: return@detectDragGestures
                            if (dragIdx >= 0) {
                                // Consumes only while a handle is held; drags that grab no handle
                                // are left for the other handlers.
                                change.consume()
                                // Replaces the list instead of mutating it, so the state changes
                                // and the homography is recomputed from the moved corner.
                                markerCorners = corners.toMutableList().also { it[dragIdx] = it[dragIdx] + delta }
                            }
                        },
                    )
                }
                // Two-finger pinch zoom.
                .pointerInput(Unit) {
                    // Keyed on Unit so it never restarts; zoom, corners, mode and size are read
                    // from state again for each new gesture.
                    awaitEachGesture {
                        zoomGesture(
                            zoom = zoomState,
                            zoomMin = zoomMinState,
                            zoomMax = zoomMaxState,
                            corners = markerCornersState,
                            mode = modeState,
                            viewSize = viewSizeState,
                        )
                    }
                },
        )

        // Corner-drag handles drawn only in manual mode.
        if (mode == AlignMode.MANUAL) {
            markerCorners?.let { c ->
                Canvas(Modifier.fillMaxSize()) { drawMarkers(c, dragIdxState) }
            }
        }

        // Controls and status, kept upright with the device.
        Box(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).layout { m, c -> rotatedMeasure(uprightDeg, m, c) }) {
            FlowRow(
                modifier = Modifier.fillMaxWidth().padding(10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                WiringControls(
                    onClose, wallSize, wall, screens, wallIdState, pickedByUserState, markerCornersState,
                    lastMarkersState, tappedState, liveState, zoomState, zoomMinState, zoomMaxState,
                    viewSizeState, modeState,
                )
            }

            Column(
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Info card for the last tapped panel.
                val info = tapped
                if (info != null && wall != null) {
                    // Dismissing the card clears the tapped panel.
                    PanelInfoCard(wall, walls, configs, info) { tapped = null }
                }

                // Processor link status, one line per processor.
                if (live && procs.isNotEmpty()) {
                    // The "checking" and "not responding" lines share the same grey.
                    val contactColor = Color(0xFF9E9E9E)
                    val okColor = Color(0xFF43A047)
                    val badColor = Color(0xFFFF1744)
                    val unknownColor = Color(0xFF9E9E9E)
                    val lines: List<Pair<String, Color>> =
                        if (procLive.isEmpty()) {
                            listOf("Checking ${procs.joinToString {
                                ipOf(it)
                            }}…" to contactColor)
                        } else {
                            procLive.map { pl ->
                                val ident = "P${procNumLabel(pl.proc.number)}"
                                val snap = pl.snap
                                if (snap == null) {
                                    "$ident (${pl.proc.ip}) not responding" to unknownColor
                                } else {
                                    val breaks =
                                        brokenRunPorts(pl.proc.processorIndex, snap)
                                            .filter {
                                                // Only sections A and C count as breaks here;
                                                // faultPorts for the overlay keeps every section.
                                                it.xdSection == XDSection.A || it.xdSection == XDSection.C
                                            }.sortedWith(
                                                compareBy({ sectionOrder(it) }, { portNumberOrder(it) }),
                                            )
                                    // Also report panels that are associated but not online.
                                    val online = snap.onlinePanels
                                    // The offline note needs both counts, with fewer online than
                                    // associated; e.g. 12 associated and 10 online gives "2
                                    // panel(s) offline".
                                    val associated = snap.associatedPanels
                                    val panelNote =
                                        if (online != null && associated != null && online < associated) {
                                            " · ${associated - online} panel(s) offline"
                                        } else {
                                            ""
                                        }
                                    when {
                                        // Green only with no broken A or C runs and no offline
                                        // panels. Offline panels alone still turn the line red,
                                        // with "loops OK".
                                        breaks.isEmpty() && panelNote.isEmpty() -> {
                                            "$ident · all cable loops OK" to okColor
                                        }
                                        else -> {
                                            val run =
                                                if (breaks.isNotEmpty()) {
                                                    "break in run ${breaks.joinToString { shortLabelOf(it) }}"
                                                } else {
                                                    "loops OK"
                                                }
                                            "$ident · $run$panelNote" to badColor
                                        }
                                    }
                                }
                            }
                        }
                    for ((text, color) in lines) {
                        Text(
                            text,
                            modifier =
                                Modifier
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(color.copy(alpha = 0.85f))
                                    .padding(horizontal = 12.dp, vertical = 6.dp),
                            color = Color.White,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }

                val statusText =
                    when {
                        // Checked first, so a device without camera support never shows the lock
                        // or marker messages.
                        !wiringCameraSupported ->
                            "The live Wiring Camera runs on iPhone and iPad. " +
                                "Corners mode works here without a camera."
                        cameraAccessDenied() ->
                            "Camera access is off. Turn it on in Settings › LorlaNix › Camera."
                        wall == null -> "This project has no wired screens yet."
                        mode == AlignMode.MANUAL ->
                            "Drag the four white handles onto the screen's corners."
                        // A lock counts as fresh for 800 ms. The clock ticks every 250 ms, so the
                        // status falls back 800 to about 1050 ms after the last lock.
                        now - lastLockAt < 800 && markerCount >= 4 ->
                            "Locked on ${wall.name} · all 4 corner markers"
                        // Fewer than four markers in the latest frame, yet the fit was solved
                        // within the window.
                        now - lastLockAt < 800 ->
                            "Locked on ${wall.name} · $markerCount of 4 markers, the " +
                                "hidden one is estimated"
                        // After the lock expires, the corners are kept, so the overlay stays where
                        // it last was.
                        markerCorners != null ->
                            "Markers out of view, holding last position. Tap Corners to fine-tune."
                        else ->
                            "Get all 4 corner markers in view " +
                                "(export the grid with AR markers on), or use Corners."
                    }
                Text(
                    statusText,
                    modifier =
                        Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color.Black.copy(alpha = 0.6f))
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                    color = Color.White,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}

/** Preview frame rate the camera is driven at. */
private const val CAMERA_PREVIEW_TARGET_FPS = 30

private fun zoomLabel(z: Float): String {
    // One decimal max, drop a trailing ".0" so nice ratios read e.g. "2×", "0.5×".
    val v = round(z * 10f) / 10f
    // For example, 2.04 rounds to 2.0 and gives "2×", while 0.46 gives "0.5×".
    val s = if (v % 1f == 0f) "${v.toInt()}" else "$v"
    return "$s×"
}

/** Rotates the measured layout by [deg] degrees. */
private fun Modifier.rotateLayout(deg: Int): Modifier =
    layout { m, c ->
        val tiny = Constraints()
        // Measures with unbounded constraints and ignores the incoming ones. The reported size is
        // the unrotated child size.
        val p = m.measure(tiny)
        layout(p.width, p.height) {
            // Rotation is applied in the draw layer only, so it never changes measured bounds or
            // placement.
            p.placeWithLayer(0, 0) {
                rotationZ = deg.toFloat()
                transformOrigin = TransformOrigin.Center
            }
        }
    }

@Composable
private fun Pill(text: String, selected: Boolean = false, onClick: () -> Unit) {
    Text(
        text,
        color = if (selected) Color.Black else Color.White,
        style = MaterialTheme.typography.labelLarge,
        fontWeight = FontWeight.SemiBold,
        softWrap = false,
        maxLines = 1,
        modifier = Modifier
            .clip(RoundedCornerShape(18.dp))
            .background(if (selected) Color.White else Color.Black.copy(alpha = 0.55f))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    )
}

/** ISO / shutter · slowest shutter that still resolves in a burst of this many shots. */
internal fun burstSlowestShutterNs(burstFrames: Int, handheld: Boolean): Long =
    (7_000_000_000L / burstFrames.coerceAtLeast(1)) * if (handheld) 1L else 2L

/** A shutter longer than one frame that still fits the burst budget. */
internal fun isMultiFrameLon(lonNs: Long, burstFrames: Int, handheld: Boolean): Boolean {
    // Duration of one preview frame in nanoseconds. For example, at 30 fps this is 33_333_333.
    // Kept at least 1 so it stays positive.
    val singleFrame = (1_000_000_000L / CAMERA_PREVIEW_TARGET_FPS).coerceAtLeast(1L)
    // The lower bound is strict and the upper bound inclusive. For example, 10 handheld frames
    // allow up to 700_000_000 ns.
    return lonNs > singleFrame && lonNs <= burstSlowestShutterNs(burstFrames, handheld)
}

/** ISO discrete stops — denser than ×2 doublings. */
internal val isoLadder: List<Int> get() = listOf(75, 100, 125, 160, 200, 250, 320, 400, 500, 640, 800)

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
    fun procNum(idx: Int): Double = panelProcessorNumber(custom, procOffset, idx)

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

// Row of controls placed in the FlowRow: close, wall menu, live toggle, zoom and alignment modes.
@Composable
private fun FlowRowScope.WiringControls(
    onClose: () -> Unit,
    size: Size?,
    wall: ScreenWall?,
    screens: List<ScreenWall>,
    wallId: MutableState<UUID?>,
    pickedByUser: MutableState<Boolean>,
    corners: MutableState<List<Offset>?>,
    lastMarkers: MutableState<Map<ArCorner, Offset>>,
    tapped: MutableState<PanelCoord?>,
    live: MutableState<Boolean>,
    zoom: MutableState<Float>,
    zoomMin: MutableState<Float>,
    zoomMax: MutableState<Float>,
    viewSize: MutableState<IntSize>,
    alignMode: MutableState<AlignMode>,
) {
    Pill("✕  Close", onClick = onClose)
    // ── Wall picker ──
    val menuOpen = remember { mutableStateOf(false) }
    // The Box anchors the DropdownMenu so it opens at the pill.
    Box(contentAlignment = Alignment.TopStart) {
        // A missing or blank wall name falls back to the prompt text.
        val name = wall?.name?.takeIf { it.isNotBlank() } ?: "Pick a screen"
        Pill("$name  ▾", onClick = { menuOpen.value = true })
        DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
            screens.forEach { option ->
                val selected = option.id == wallId.value
                // Choosing any wall, even the one already selected, discards the corners, markers
                // and tap so no alignment state carries over, and records the choice as the user's
                // own.
                DropdownMenuItem(
                    text = { Text((if (selected) "✓ " else "   ") + option.name) },
                    onClick = {
                        wallId.value = option.id
                        pickedByUser.value = true
                        corners.value = null
                        lastMarkers.value = emptyMap()
                        tapped.value = null
                        menuOpen.value = false
                    },
                )
            }
        }
    }

    // ── Live preview toggle
    Pill(if (live.value) "● Live" else "Live off", selected = live.value) { live.value = !live.value }

    // ── Digital zoom — only offered when the lens reports a range; tapping resets to 1×.
    if (zoomMax.value > zoomMin.value) {
        Pill(zoomLabel(zoom.value)) { applyZoom(zoomMin, zoomMax, zoom, corners, alignMode, viewSize, 1f) }
    }

    // ── Alignment mode ──────────────────────────────────────────────────────
    Pill("Markers", selected = alignMode.value == AlignMode.MARKERS) {
        alignMode.value = AlignMode.MARKERS
    }
    Pill("Corners", selected = alignMode.value == AlignMode.MANUAL) {
        alignMode.value = AlignMode.MANUAL
        // Default corners are seeded only when none exist, so placed corners survive a round trip
        // through Markers mode. After a wall change they were cleared and get reseeded here.
        if (corners.value == null) corners.value = defaultCorners(size, viewSize)
    }
}

// Handles the codes read from one camera frame: matches the markers to a wall, fits the wall
// outline to them and updates the smoothed corners.
private fun onCodes(
    screens: List<ScreenWall>,
    modeState: MutableState<AlignMode>,
    pickedByUserState: MutableState<Boolean>,
    wallIdState: MutableState<UUID?>,
    cornersState: MutableState<List<Offset>?>,
    lastMarkersState: MutableState<Map<ArCorner, Offset>>,
    markerCountState: MutableState<Int>,
    lastLockMsState: MutableState<Long>,
    codes: List<com.lorlanix.ui.arwiring.CameraCode>,
) {
    val mode by modeState
    val pickedByUser by pickedByUserState
    var wallId by wallIdState
    var corners by cornersState
    var lastMarkers by lastMarkersState
    var markerCount by markerCountState
    var lastLockMs by lastLockMsState

    if (mode != AlignMode.MARKERS) return
    if (codes.isEmpty()) {
        return
    }
    // Codes on a different wall mean a different set-piece is in view: follow the wall
    // with the most matching codes. A manual pick pauses the auto-follow.
    if (!pickedByUser) {
        val seen = codes.mapNotNull { parseArMarker(it.text)?.wallKey }
        val majority = screens.maxByOrNull { w -> seen.count { it == arWallKey(w) } }
        // maxByOrNull still returns the first wall when no code matches any wall, so this check
        // keeps the current wall in that case.
        majority?.takeIf { m -> seen.any { it == arWallKey(m) } }?.let { m ->
            if (m.id != wallId) {
                wallId = m.id
                // Clear the smoothed corners and the stored markers so neither the easing nor the
                // fill mixes points from two walls.
                corners = null
                lastMarkers = emptyMap()
            }
        }
    }
    val wall = screens.firstOrNull { it.id == wallId } ?: return
    val size = arWallSize(wall)
    val key = arWallKey(wall)
    val fresh = codes.mapNotNull { c ->
        val m = parseArMarker(c.text) ?: return@mapNotNull null
        if (m.wallKey != key) return@mapNotNull null
        m.corner to c.center
    }.toMap()
    // Temporal fill: three corners seen this frame and all four known from before ->
    // carry the missing corner over by the average drift of the three seen ones.
    val seen = fresh
    val merged = if (seen.size == 3 && lastMarkers.size == 4) {
        // Since lastMarkers holds all four corners, every seen corner has a previous point. Drifts
        // of (2,0), (4,0) and (6,0) give a shift of (4,0).
        val deltas = seen.keys.mapNotNull { c -> lastMarkers[c]?.let { prev -> seen[c]!! - prev } }
        val shift = deltas.fold(Offset.Zero) { acc, d -> acc + d } / deltas.size.toFloat()
        val carried = lastMarkers.filterKeys { it !in seen }.mapValues { it.value + shift }
        seen + carried
    } else {
        seen
    }
    // Only complete sets are stored, so the fill above always has four earlier points.
    if (merged.size == 4) lastMarkers = merged
    val sources = merged.map { (corner, center) ->
        com.lorlanix.ui.arwiring.CameraCode(arMarkerPayload(wall, corner), center)
    }
    // Without a fit, the corners and the lock time keep their last values.
    val frame = arFitFromCodes(wall, sources) ?: return
    val w = size.width
    val h = size.height
    val target = listOf(
        Offset(0f, 0f), Offset(w, 0f), Offset(w, h), Offset(0f, h),
    ).map { frame.map(it) }
    // Move each corner 45% of the way toward the new fit instead of jumping to it.
    val prev = corners
    corners = if (prev != null && prev.size == 4) {
        // A corner at x=100 with a target of 200 moves to 145.
        prev.zip(target) { p, t -> p + (t - p) * 0.45f }
    } else {
        target
    }
    // This counts only corners seen this frame, not the carried one.
    markerCount = seen.size
    lastLockMs = currentEpochMillis()
}

private fun onViewSizeChanged(viewSize: MutableState<IntSize>, size: IntSize) {
    setViewSize(viewSize, size)
}

private fun onZoomRangeChanged(
    zoomMin: MutableState<Float>,
    zoomMax: MutableState<Float>,
    lo: Float,
    hi: Float
) {
    setZoomMin(zoomMin, lo)
    setZoomMax(zoomMax, hi)
}

// Each corner handle: a translucent shadow, a ring (highlighted while dragged) and a center dot.
private fun DrawScope.drawMarkers(c: List<Offset>, dragIdx: MutableState<Int>) {
    c.forEachIndexed { i: Int, p: Offset ->
        drawCircle(
            color = Color.Black.copy(alpha = 0.35f),
            radius = 26f,
            center = p
        )
        // Drawn over the shadow: the 5f stroke centered on radius 22 reaches 24.5, leaving 1.5 of
        // the 26 shadow visible as an outline.
        drawCircle(
            color = (if (i == getDragIdx(dragIdx))
            Color(0xFFFFD54FL)
        else
            Color.White),
            radius = 22f,
            center = p,
            style = Stroke(width = 5f)
        )
        drawCircle(Color.White, radius = 5f, center = p)
    }
}

// Switches to the chosen wall and clears the current detection state.
private fun onScreenSelected(
    w: ScreenWall,
    wallId: MutableState<UUID?>,
    pickedByUser: MutableState<Boolean>,
    corners: MutableState<List<Offset>?>,
    lastMarkers: MutableState<Map<ArCorner, Offset>>,
    tapped: MutableState<PanelCoord?>,
    menu: MutableState<Boolean>
) {
    setWallId(wallId, w.id)
    setPickedByUser(pickedByUser, true)
    // Detection results from the previous wall are dropped so they are never applied to the newly
    // selected one.
    setCorners(corners, null)
    setLastMarkers(lastMarkers, emptyMap())
    setTapped(tapped, null)
    setMenuOpen(menu, false)
}

@Composable
private fun ScreenNameText(w: ScreenWall) {
    val name: String = w.name
    // Blank or whitespace-only names fall back to "Screen", so an item never shows empty text.
    androidx.compose.material3.Text(text = (name.ifBlank { "Screen" }))
}

@Composable
private fun ColumnScope.ScreenMenuItems(
    screens: List<ScreenWall>,
    wallId: MutableState<UUID?>,
    pickedByUser: MutableState<Boolean>,
    corners: MutableState<List<Offset>?>,
    lastMarkers: MutableState<Map<ArCorner, Offset>>,
    tapped: MutableState<PanelCoord?>,
    menu: MutableState<Boolean>
) {
    screens.forEach { w: ScreenWall ->
        val onClick: () -> Unit = remember(w) { { -> onScreenSelected(w, wallId, pickedByUser, corners, lastMarkers, tapped, menu) } }
        androidx.compose.material3.DropdownMenuItem(
            text = {
                ScreenNameText(w)
            },
            onClick = onClick
        )
    }
}

private fun getMenuOpen(menu: MutableState<Boolean>): Boolean {
    return menu.value
}


private fun setMenuOpen(menu: MutableState<Boolean>, value: Boolean) {
    menu.value = value
}


private fun sectionOrder(port: XDPortID): Comparable<*> {
    // Sorting by ordinal means reordering the enum constants changes the display order.
    return port.xdSection.ordinal
}

private fun portNumberOrder(port: XDPortID): Comparable<*> {
    return port.portNumber
}

private fun shortLabelOf(port: XDPortID): CharSequence {
    return port.shortLabel
}

private fun ipOf(processor: WallProcessor): CharSequence {
    return processor.ip
}

/**
 * These helpers only read or write the state's value. Reads made during composition are tracked,
 * so writing through a setter recomposes those readers.
 */
private fun getDragIdx(dragIdxState: MutableState<Int>): Int = dragIdxState.value

private fun setDragIdx(dragIdxState: MutableState<Int>, value: Int) {
    dragIdxState.value = value
}

private fun getAllWalls(allWallsState: State<List<ScreenWall>>): List<ScreenWall> = allWallsState.value

private fun getConfigs(configsState: State<List<ProcessorConfig>>): List<ProcessorConfig> = configsState.value

private fun getWallId(wallIdState: MutableState<UUID?>): UUID? = wallIdState.value

private fun setWallId(wallIdState: MutableState<UUID?>, value: UUID?) {
    wallIdState.value = value
}

private fun getPickedByUser(pickedByUserState: MutableState<Boolean>): Boolean = pickedByUserState.value

private fun setPickedByUser(pickedByUserState: MutableState<Boolean>, value: Boolean) {
    pickedByUserState.value = value
}

private fun getMode(modeState: MutableState<AlignMode>): AlignMode = modeState.value

private fun setMode(modeState: MutableState<AlignMode>, value: AlignMode) {
    modeState.value = value
}

private fun getViewSize(viewSizeState: MutableState<IntSize>): IntSize = viewSizeState.value

private fun setViewSize(viewSizeState: MutableState<IntSize>, value: IntSize) {
    viewSizeState.value = value
}

private fun getCorners(cornersState: MutableState<List<Offset>?>): List<Offset>? = cornersState.value

private fun setCorners(cornersState: MutableState<List<Offset>?>, value: List<Offset>?) {
    cornersState.value = value
}

private fun getMarkerCount(markerCountState: MutableState<Int>): Int = markerCountState.value

private fun setMarkerCount(markerCountState: MutableState<Int>, value: Int) {
    markerCountState.value = value
}

private fun getLastMarkers(lastMarkersState: MutableState<Map<ArCorner, Offset>>): Map<ArCorner, Offset> =
    lastMarkersState.value

private fun setLastMarkers(lastMarkersState: MutableState<Map<ArCorner, Offset>>, value: Map<ArCorner, Offset>) {
    lastMarkersState.value = value
}

private fun getLastLockMs(lastLockMsState: MutableState<Long>): Long = lastLockMsState.value

private fun setLastLockMs(lastLockMsState: MutableState<Long>, value: Long) {
    lastLockMsState.value = value
}

private fun getNowMs(nowMsState: MutableState<Long>): Long = nowMsState.value

private fun setNowMs(nowMsState: MutableState<Long>, value: Long) {
    nowMsState.value = value
}

private fun getTapped(tappedState: MutableState<PanelCoord?>): PanelCoord? = tappedState.value

private fun setTapped(tappedState: MutableState<PanelCoord?>, value: PanelCoord?) {
    tappedState.value = value
}

/**
 * Unlike its neighbours this is internal, so other files in the module can read the zoom.
 */
internal fun getZoom(zoomState: MutableState<Float>): Float = zoomState.value

private fun setZoom(zoomState: MutableState<Float>, value: Float) {
    zoomState.value = value
}

private fun getZoomMin(zoomMinState: MutableState<Float>): Float = zoomMinState.value

private fun setZoomMin(zoomMinState: MutableState<Float>, value: Float) {
    zoomMinState.value = value
}

private fun getZoomMax(zoomMaxState: MutableState<Float>): Float = zoomMaxState.value

private fun setZoomMax(zoomMaxState: MutableState<Float>, value: Float) {
    zoomMaxState.value = value
}

private fun getLive(liveState: MutableState<Boolean>): Boolean = liveState.value

private fun setLive(liveState: MutableState<Boolean>, value: Boolean) {
    liveState.value = value
}

private fun getProcLive(procLiveState: MutableState<List<ProcLive>>): List<ProcLive> = procLiveState.value

private fun setProcLive(procLiveState: MutableState<List<ProcLive>>, value: List<ProcLive>) {
    procLiveState.value = value
}

// Fits a rectangle with the wall's aspect ratio into 80% of the view width / 60% of the
// view height, centred, and returns its corners clockwise from top-left.
private fun defaultCorners(size: Size?, viewSizeState: MutableState<IntSize>): List<Offset>? {
    // With no wall size there is no aspect ratio to fit, so the caller gets no default.
    if (size == null) return null
    // A zero width means the view has not been measured yet. With no early return, the scale would
    // be 0 and all four corners would sit at the origin.
    if (getViewSize(viewSizeState).width == 0) return null
    val vw = getViewSize(viewSizeState).width.toFloat()
    val vh = getViewSize(viewSizeState).height.toFloat()
    // The smaller of the two factors decides, so the wall fits both bounds and keeps its aspect
    // ratio. Example: a 1000×2000 view and a 16×9 wall give min(800/16, 1200/9) = min(50, 133.3) =
    // 50, so the rectangle is 800×450.
    val scale = min(vw * 0.8f / size.width, vh * 0.6f / size.height)
    val w = size.width * scale
    val h = size.height * scale
    // Half the leftover space on each side centres it; the example above gives x = 100, y = 775.
    val x = (vw - w) / 2
    val y = (vh - h) / 2
    return listOf(
        Offset(x, y),
        Offset(x + w, y),
        Offset(x + w, y + h),
        Offset(x, y + h),
    )
}

/**
 * Clamps [target] to the zoom range and applies it. In manual alignment the
 * corners are scaled about the view center by the zoom ratio.
 */
internal fun applyZoom(
    zoomMinState: MutableState<Float>,
    zoomMaxState: MutableState<Float>,
    zoomState: MutableState<Float>,
    cornersState: MutableState<List<Offset>?>,
    modeState: MutableState<AlignMode>,
    viewSizeState: MutableState<IntSize>,
    target: Float
) {
    val zoomMin by zoomMinState
    val zoomMax by zoomMaxState
    var zoom by zoomState
    var corners by cornersState
    val alignMode by modeState
    val viewSize by viewSizeState
    val min = zoomMin
    // maxOf keeps the range valid when zoomMax is below zoomMin, so coerceIn cannot throw; the
    // range then collapses to zoomMin.
    val max = maxOf(zoomMin, zoomMax)
    val z = target.coerceIn(min, max)
    if (z == zoom) return
    val c = corners
    if (alignMode == AlignMode.MANUAL && c != null) {
        // Before the view is measured there is no center, so corners stay put while the zoom still
        // changes.
        if (viewSize.width > 0) {
            val mid = Offset(viewSize.width / 2f, viewSize.height / 2f)
            // The ratio uses the old zoom, so zoom must be assigned afterwards; from zoom 2 to 4,
            // a corner 100 px from the center moves to 200 px.
            corners = c.map { mid + (it - mid) * (z / zoom) }
        }
    }
    zoom = z
}


/**
 * Lays out a measurable rotated by [deg] degrees. On a quarter turn the
 * measurable is measured with width and height constraints swapped; the
 * result is centered in a layout sized to the parent's max constraints and
 * rotated through its placement layer.
 */
private fun MeasureScope.rotatedMeasure(
    deg: Int,
    m: androidx.compose.ui.layout.Measurable,
    c: Constraints
): MeasureResult {
    val quarterTurn = deg % 180 != 0
    val cc = if (quarterTurn) Constraints(
        minWidth = c.minHeight, maxWidth = c.maxHeight,
        minHeight = c.minWidth, maxHeight = c.maxWidth
    ) else c
    val p = m.measure(cc)
    return layout(c.maxWidth, c.maxHeight) {
        // In a 400x300 parent, a 300x400 child goes at (50, -50) and fills the parent once
        // rotated.
        p.placeWithLayer((c.maxWidth - p.width) / 2, (c.maxHeight - p.height) / 2) {
            rotationZ = deg.toFloat()
        }
    }
}

/**
 * Processor number shown for a panel. With a [customNumber] mapping that
 * mapping decides the number; otherwise it is the 1-based panel index
 * shifted by [procOffset].
 */
private fun panelProcessorNumber(
    customNumber: ((Int) -> Double)?,
    procOffset: Int,
    idx: Int
): Double =
    customNumber?.invoke(idx) ?: ((idx + procOffset + 1).toDouble())
