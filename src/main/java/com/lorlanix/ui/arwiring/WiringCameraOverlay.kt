package com.lorlanix.ui.arwiring

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.platform.LocalFontFamilyResolver
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import com.lorlanix.models.PanelCoord
import com.lorlanix.models.ProcessorConfig
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.XDPortID
import com.lorlanix.models.handAssignedPortLabels
import com.lorlanix.models.portLabelKey
import com.lorlanix.ui.wiring.drawWiringGrid
import com.lorlanix.ui.wiring.findPanelAt
import com.lorlanix.ui.wiring.globalProcessorOffset
import com.lorlanix.ui.wiring.panelCenterXY
import com.lorlanix.ui.wiring.processingProcNumberFor
import com.lorlanix.ui.wiring.wiringContentH
import com.lorlanix.ui.wiring.wiringContentW

/** Pixels per panel unit when the wiring diagram is projected through the [Homography]. */
private const val AR_PANEL_PX = 80f

/** The wall's size (w × h) in basis-quad panel units — derived directly from
 *  `wiringContentW/H` so AR math always matches the footprint the grid draws. */
fun arWallSize(wall: ScreenWall): Size = Size(
    wiringContentW(listOf(wall)),
    wiringContentH(listOf(wall)),
)

/** Center of panel (col, row) in pre-homography basis-quad space (panel units).
 *  Null if the wall has no such panel. */
fun arPanelCenter(wall: ScreenWall, col: Int, row: Int): Offset? =
    panelCenterXY(PanelCoord(col, row, wall.id), listOf(wall), 1f, 0f, 0f, false)

/** Short stable key for a wall — the first 8 hex chars of its UUID. Baked into the
 *  marker payload so a marker is matched to the wall it was printed for. */
fun arWallKey(wall: ScreenWall): String =
    wall.id.toString().replace("-", "").take(8).lowercase()

/** The QR payload for one corner of [wall]. */
fun arMarkerPayload(wall: ScreenWall, corner: ArCorner): String =
    "RL1:${arWallKey(wall).uppercase()}:${corner.name}"

/** On-wall placements for the four corner markers, in basis-quad (panel unit)
 *  coordinates. Inset slightly so each corner point is the marker's centre. */
fun arMarkerPlacements(wall: ScreenWall): List<ArMarkerPlacement> {
    val size = arWallSize(wall)
    // Marker side is capped at 2 panels and shrinks with the wall: a 6×3 wall gives min(2, 1.5, 1)
    // = 1 panel, leaving room for two markers across and between top and bottom.
    val side = minOf(
        2.0f,
        size.width / 4f,
        size.height / 3f,
    )
    // Below half a panel the markers are too small to place, so no placements are returned and
    // arFitFromCodes then never finds a fit.
    if (side < 0.5f) return emptyList()
    val inset = side * 0.08f
    // With side 1 the inset is 0.08, so the left centre sits at 0.58 and the right one at width −
    // 0.58.
    val l = inset + side / 2f
    val r = size.width - inset - side / 2f
    val t = inset + side / 2f
    val b = size.height - inset - side / 2f
    return listOf(
        ArMarkerPlacement(ArCorner.TL, Offset(l, t), side),
        ArMarkerPlacement(ArCorner.TR, Offset(r, t), side),
        ArMarkerPlacement(ArCorner.BL, Offset(l, b), side),
        ArMarkerPlacement(ArCorner.BR, Offset(r, b), side),
    )
}

/** Parses a scanned QR payload back into its [ArMarker]. Null if it isn't one of ours. */
fun parseArMarker(text: String): ArMarker? {
    // Both ':' and '|' are accepted as separators, so "RL1|ab12cd34|TL" parses the same as the
    // printed colon form.
    val p = text.trim().split(':', '|')
    // The prefix and corner are matched ignoring case, and the key is lowercased, because
    // arMarkerPayload writes the key in upper case while arWallKey returns lower case.
    if (p.size != 3 || !p[0].equals("RL1", ignoreCase = true)) return null
    val corner = ArCorner.entries.firstOrNull { it.name.equals(p[2], ignoreCase = true) } ?: return null
    return ArMarker(wallKey = p[1].lowercase(), corner = corner)
}

/** Builds the panel→screen [Homography] from decoded corner markers. Only markers
 *  belonging to [wall] are used. Four or more corners give a perspective fit,
 *  exactly three an affine one. Null if not enough. */
fun arFitFromCodes(wall: ScreenWall, codes: List<CameraCode>): Homography? {
    val key = arWallKey(wall)
    val placements = arMarkerPlacements(wall).associateBy { it.corner }
    // Codes that are not markers, belong to another wall, or name a corner with no placement are
    // dropped silently.
    val pairs = codes.mapNotNull { code ->
        val m = parseArMarker(code.text) ?: return@mapNotNull null
        if (m.wallKey != key) return@mapNotNull null
        val wallPt = placements[m.corner]?.center ?: return@mapNotNull null
        // Pairs run wall point → camera point, so src is basis-quad space and dst is screen space.
        wallPt to code.center
    }.distinctBy { it.first }

    // A second scan of the same corner is removed by distinctBy, so three hits on two corners
    // still fail here.
    if (pairs.size < 3) return null
    // Markers must span the wall in both directions, otherwise no fit is possible.
    if (pairs.map { it.first.x }.distinct().size < 2 ||
        pairs.map { it.first.y }.distinct().size < 2
    ) return null

    val src = pairs.map { it.first }
    val dst = pairs.map { it.second }
    // Exactly three corners cannot fix perspective, so only an affine fit is attempted; four give
    // the full projective fit.
    return if (pairs.size == 3) Homography.affine(src, dst) else Homography.fit(src, dst)
}

/** Hit-tests a tap through the homography's inverse into the wall's panel grid.
 *  Null if the homography can't be inverted or the tap misses every panel. */
fun arPanelAt(wall: ScreenWall, hm: Homography, tap: Offset): PanelCoord? {
    val inv = hm.inverse() ?: return null
    // The tap is mapped back into panel units, matching the scale 1 and zero origin passed to
    // findPanelAt.
    val wallPt = inv.map(tap)
    return findPanelAt(wallPt, listOf(wall), 1f, 0f, 0f, false)
}

/**
 * Draws [wall]'s wiring diagram warped onto the camera feed.
 *
 * The [Homography] is concatenated into the canvas matrix, then the diagram is drawn
 * in panel-pixel space (origin 0,0, panelPx = [AR_PANEL_PX]) through a reusable
 * [CanvasDrawScope] at density 1, so the canvas applies the perspective warp.
 *
 * Processor numbering and hand-assigned port labels follow the same sources as the
 * 2D canvas.
 */
@Composable
fun WiringCameraOverlay(
    wall: ScreenWall,
    allWalls: List<ScreenWall>,
    processorConfigs: List<ProcessorConfig>,
    homography: Homography?,
    faultPorts: Set<XDPortID>? = emptySet(),
    modifier: Modifier = Modifier,
) {
    // Multi-segment group label target: pick the panel-bearing wall of the processor
    // group so labels are drawn for the actual cards, not for empty placeholders.
    // Memoized on (wall.id, allWalls) so the lookup is only redone when the wall or
    // graph actually changes.
    val primary = remember(wall.id, allWalls) {
        // A grouped wall falls back to itself when every wall in its group is empty.
        wall.processorGroupID?.let { gid ->
            allWalls.firstOrNull { it.processorGroupID == gid && !it.isEmpty } ?: wall
        } ?: wall
    }
    val procOffset = remember(primary.id, allWalls) {
        globalProcessorOffset(primary, allWalls)
    }
    // Resolve every wall's processor number to a run-global number so numbers don't
    // repeat across the screen. Skipped when there are no processor configs.
    val procNumberFor = remember(primary.id, allWalls, processorConfigs) {
        // Null here means drawWiringGrid gets no run-global numbering.
        if (processorConfigs.isEmpty()) null
        else processingProcNumberFor(primary, allWalls, processorConfigs)
    }
    // Hand-assigned ports: map each `wall|port` key to the label of the port it was
    // moved to. Empty without processor configs.
    val movedPorts = remember(allWalls, processorConfigs) {
        if (processorConfigs.isEmpty()) emptyMap()
        else handAssignedPortLabels(allWalls, processorConfigs)
    }
    val fontResolver = LocalFontFamilyResolver.current
    val layoutDir = LocalLayoutDirection.current
    // Text is measured at density 1 so 1px == 1 unit in the projected diagram.
    val measurer = remember(fontResolver) { TextMeasurer(fontResolver, Density(1f), layoutDir) }
    // One drawing scope per composable instance — re-used every frame so no scope is
    // allocated per draw pass.
    val unitScope = remember { CanvasDrawScope() }

    // Keyed on the whole wall, so any change to the wall recomputes the size and keeps the draw
    // area matched to the grid footprint.
    val size = remember(wall) { arWallSize(wall) }

    Canvas(modifier = modifier) {
        // With no fit yet, nothing is drawn over the camera feed.
        if (homography == null) return@Canvas
        val hm = homography

        val canvas = drawContext.canvas
        canvas.save()
        // The homography maps panel units to screen, so it is scaled by AR_PANEL_PX to accept the
        // panel-pixel coordinates the grid is drawn in; concat must come after save so restore
        // removes the warp.
        canvas.concat(hm.toMatrix(AR_PANEL_PX))
        unitScope.draw(
            Density(1f), // 1px == 1 unit
            layoutDir,
            canvas,
            Size(size.width * AR_PANEL_PX, size.height * AR_PANEL_PX),
        ) {
            drawWiringGrid(
                groupWalls = listOf(wall),
                wiring = primary.signalWiring,
                powerWiring = null,
                signalMode = true,
                selectedPortID = null,
                selectedCircuitID = null,
                panelW = AR_PANEL_PX,
                offsetX = 0f, offsetY = 0f,
                viewFromRear = false,
                textMeasurer = measurer,
                wall = primary,
                allWalls = allWalls,
                globalProcessorOffset = procOffset,
                screenGapPx = 0f,
                procNumberFor = procNumberFor,
                // Hand-assigned ports: draw the moved cards with the target port's label.
                portLabelFor = if (movedPorts.isEmpty()) null else { w, p -> movedPorts[portLabelKey(w, p)] },
                cameraStyle = true,
                faultPorts = faultPorts.orEmpty(),
            )
        }
        // Pairs with save above; without it the warp would leak into anything drawn later on this
        // canvas.
        canvas.restore()
    }
}
