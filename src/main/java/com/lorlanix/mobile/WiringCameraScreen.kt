package com.lorlanix.mobile

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.lorlanix.livemonitor.BromptonClient
import com.lorlanix.livemonitor.brokenRunPorts
import com.lorlanix.livemonitor.wallProcessors
import com.lorlanix.models.PanelCoord
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.XDSection
import com.lorlanix.models.procNumLabel
import com.lorlanix.platform.currentEpochMillis
import com.lorlanix.ui.arwiring.ArCorner
import com.lorlanix.ui.arwiring.CameraCode
import com.lorlanix.ui.arwiring.CameraCodeFeed
import com.lorlanix.ui.arwiring.Homography
import com.lorlanix.ui.arwiring.WiringCameraOverlay
import com.lorlanix.ui.arwiring.arPanelAt
import com.lorlanix.ui.arwiring.arWallSize
import com.lorlanix.ui.arwiring.cameraAccessDenied
import com.lorlanix.ui.arwiring.rememberUprightRotation
import com.lorlanix.ui.arwiring.wiringCameraSupported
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
    var wallId by remember { mutableStateOf(screens.firstOrNull()?.id) }
    var pickedByUser by remember { mutableStateOf(false) }
    // Falls back to the first screen when the chosen id is no longer among the screens, and is
    // null only when there are none.
    val wall = screens.firstOrNull { it.id == wallId } ?: screens.firstOrNull()

    var mode by remember { mutableStateOf(AlignMode.MARKERS) }
    var viewSize by remember { mutableStateOf(IntSize.Zero) }
    var markerCorners by remember { mutableStateOf<List<Offset>?>(null) }
    var markerCount by remember { mutableStateOf(0) }
    // Corner markers seen at the last full lock.
    var lastMarkers by remember {
        mutableStateOf<Map<ArCorner, Offset>>(emptyMap())
    }
    var lastLockAt by remember { mutableStateOf(0L) }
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
    var tapped by remember {
        mutableStateOf<PanelCoord?>(null)
    }
    // Camera zoom and the range the camera reports for it.
    var zoom by remember { mutableStateOf(1f) }
    var zoomMin by remember { mutableStateOf(1f) }
    // Stays 1 until the camera reports its range. The slider's upper bound is the larger of this
    // and zoom, so the current zoom is always inside the range.
    var zoomMax by remember { mutableStateOf(1f) }

    // Rotation that keeps the controls upright with the device.
    val uprightDeg = rememberUprightRotation()

    var live by remember { mutableStateOf(true) }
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

    // Handles the codes decoded from one camera frame.
    fun onCodes(codes: List<CameraCode>) {
        val markers = decodeArMarkers(codes)
        markerCount = markers.size
        // Without a full solve this returns before touching the lock. markerCount is still set, so
        // the status can report how many markers the latest frame held.
        val solved = solveArMarkerCorners(markers) ?: return
        // A full fit: follow the decoded screen unless the user picked one.
        lastMarkers = markers
        // Only follows the decoded screen until the user picks one in the chip picker; the Auto
        // button clears this flag again.
        if (!pickedByUser) {
            arScreenIdAt(solved, screens)?.let { wallId = it }
        }
        // In MANUAL mode a fresh solve does not move the user's handles, but the lock time and the
        // remembered markers still update. The status line shows the manual hint regardless,
        // because that branch is checked first.
        if (mode == AlignMode.MARKERS) markerCorners = solved
        lastLockAt = currentEpochMillis()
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

        // -1 means no handle is held; drawCorners also receives it.
        var dragIdx by remember { mutableStateOf(-1) }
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
                .pointerInput(mode) {
                    // Restarts whenever the mode changes. Outside MANUAL it returns at once, so no
                    // drag is detected.
                    if (mode != AlignMode.MANUAL) return@pointerInput
                    // If there are no corners yet, the first drag seeds the defaults and keeps
                    // them. If no defaults can be built, the drag grabs nothing.
                    detectDragGestures(
                        onDragStart = { offset ->
                            val corners = markerCorners
                                ?: defaultCorners(wallSize, viewSize).also { markerCorners = it }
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
                            zoom = zoom,
                            zoomMin = zoomMin,
                            zoomMax = zoomMax,
                            corners = markerCorners,
                            mode = mode,
                            viewSize = viewSize,
                        )
                    }
                },
        )

        // Corner-drag handles drawn only in manual mode.
        if (mode == AlignMode.MANUAL) {
            markerCorners?.let { c ->
                Canvas(Modifier.fillMaxSize()) { drawCorners(c, dragIdx) }
            }
        }

        // Controls and status, kept upright with the device.
        Box(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).rotateLayout(uprightDeg)) {
            FlowRow(
                modifier = Modifier.fillMaxWidth().padding(10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Button(onClick = onClose) { Text("Close") }
                // The picker appears only when there is more than one screen to choose from.
                if (wallSize != null && screens.size > 1 && wall != null) {
                    // Choosing a screen pins it and drops the previous fit, so corners from
                    // another wall are not applied to this one. A name shared by several screens
                    // resolves to the first.
                    ChipPicker(
                        selected = wall.name,
                        options = screens.map { it.name },
                        onSelected = { name ->
                            pickedByUser = true
                            wallId = screens.firstOrNull { it.name == name }?.id
                            markerCorners = null
                            lastMarkers = emptyMap()
                        },
                    )
                }
                // Goes back to following the decoded screen. The current corners stay until the
                // next full lock replaces them.
                OutlinedButton(
                    onClick = {
                        pickedByUser = false
                        mode = AlignMode.MARKERS
                    },
                ) {
                    Text("Auto")
                }
                OutlinedButton(
                    onClick = {
                        mode = AlignMode.MANUAL
                        markerCorners = markerCorners ?: defaultCorners(wallSize, viewSize)
                    },
                ) {
                    Text("Corners")
                }
                // Zoom dial; its range follows what the camera reports.
                Slider(
                    value = zoom,
                    onValueChange = { zoom = it },
                    valueRange = zoomMin.coerceAtLeast(1f)..maxOf(zoomMax, zoom),
                    modifier =
                        Modifier
                            .width(140.dp)
                            .padding(horizontal = 8.dp),
                )
                Text(
                    "${"%.1f".format(zoom)}x",
                    color = Color.White,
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
                                checkingLabel(it)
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
                                                compareBy({ portSortKeyPrimary(it) }, { portSortKeySecondary(it) }),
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
                                                    "break in run ${breaks.joinToString { breakLabel(it) }}"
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
