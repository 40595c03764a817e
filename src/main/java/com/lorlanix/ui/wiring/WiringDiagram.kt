package com.lorlanix.ui.wiring

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.sp
import com.lorlanix.models.PanelCoord
import com.lorlanix.models.PowerDistro
import com.lorlanix.models.PowerPhase
import com.lorlanix.models.PowerWiringData
import com.lorlanix.models.ProcPortLabel
import com.lorlanix.models.ProcUnitScreen
import com.lorlanix.models.ProcessorConfig
import com.lorlanix.models.ProcessorSplitAxis
import com.lorlanix.models.ProcessorUnit
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.SignalWiringData
import com.lorlanix.models.SocapexOutput
import com.lorlanix.models.True1Circuit
import com.lorlanix.models.UllCabling
import com.lorlanix.models.XDPortID
import com.lorlanix.models.XDSection
import com.lorlanix.models.effectiveProcessorNumber
import com.lorlanix.models.handAssignedPortLabels
import com.lorlanix.models.hasTileGaps
import com.lorlanix.models.isStructuralTile
import com.lorlanix.models.isTileDisabled
import com.lorlanix.models.isTileRemoved
import com.lorlanix.models.portLabelKey
import com.lorlanix.models.procNumLabel
import com.lorlanix.models.processorGroupKey
import com.lorlanix.ui.groupLabel
import java.util.EnumMap
import java.util.UUID
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/** Deterministic palette for walls: A, B, C… repeat if there are more than eight walls. */
private val wallPaletteLight = listOf(
  Color(0xFF5775A3),
  Color(0xFF4F8F66),
  Color(0xFF805CA3),
  Color(0xFF9E5757),
  Color(0xFFA87A47),
  Color(0xFF478C94),
  Color(0xFFA39447),
  Color(0xFFA8668C),
)

private val wallPaletteDark = listOf(
  Color(0xFF2B4270),
  Color(0xFF245738),
  Color(0xFF472B6B),
  Color(0xFF662929),
  Color(0xFF6B471A),
  Color(0xFF1F5763),
  Color(0xFF665C1A),
  Color(0xFF6B3357),
)

// ── Port colors ──
/** Hue per section (A–H), so every port on a section is tinted that section's colour. */
val sectionHues = mapOf(
  XDSection.A to 0.02f, XDSection.B to 0.38f, XDSection.C to 0.62f, XDSection.D to 0.80f,
  XDSection.E to 0.12f, XDSection.F to 0.50f, XDSection.G to 0.70f, XDSection.H to 0.92f,
)

/** A service-power-group colour (chevrons + port labels in the wiring views). */
val phaseColors = mapOf(
  PowerPhase.X to Color(0xFFE53935.toInt()), // red
  PowerPhase.Y to Color(0xFFFDD835.toInt()), // yellow
  PowerPhase.Z to Color(0xFF1E88E5.toInt()), // blue
)

// ── ULL (interleaved TenGig) lane palette ───────────────────────────────────────────────────
/** High-contrast lane hues. */
private val interleaveLaneHues = listOf(
  0.01f, 0.33f, 0.60f, 0.13f, 0.90f, 0.50f, 0.08f, 0.78f,
)

/**
 * The four (saturation, value) shade families a lane colour can use. Each pair samples a
 * different region of the saturation/value plane.
 */
private val interleaveShades = listOf(
  0.98f to 0.98f, // 98% / 98%
  0.95f to 0.72f, // 95% / 72%
  0.60f to 1.00f, // 60% / 100%
  0.80f to 0.85f, // 80% / 85%
)

const val WIRING_NAME_LABEL_RESERVE_PX = 26f

/**
 * The modulo repeats the eight colours, so wall index 8 reuses index 0.
 */
private fun wallLightColor(colorIndex: Int): Color = wallPaletteLight[colorIndex % wallPaletteLight.size]

private fun wallDarkColor(colorIndex: Int): Color = wallPaletteDark[colorIndex % wallPaletteDark.size]

/** Section palette: the section's hue, shifted and brightened along the port number. */
fun wiringPortColor(portID: XDPortID): Color {
  val baseHue = sectionHues[portID.xdSection] ?: 0.5f
  val maxPort = if (portID.portNumber <= 10) 9f else 11f
  // Port 1 maps to t = 0 and the last port to t = 1: ports up to 10 divide by 9 (port 10 gives
  // 1.0), larger sections divide by 11 (port 12 gives 1.0); anything past that is clamped.
  val t = ((portID.portNumber - 1) / maxPort).coerceIn(0f, 1f)
  // Hue drifts at most 0.1 past the section hue and wraps with % 1, so section H at 0.92 plus 0.1
  // becomes 0.02; value climbs from 0.7 to 1.0.
  return Color.hsv((baseHue + t * 0.1f) % 1f * 360f, 0.95f, 0.7f + t * 0.3f)
}

fun ullLaneColor(lane: Int, shade: Int = 0): Color {
  // Lanes and shades wrap by modulo, so lane 8 reuses lane 0's hue; negative inputs would index
  // out of range.
  val hue = interleaveLaneHues[lane % interleaveLaneHues.size]
  val (sat, value) = interleaveShades[shade % interleaveShades.size]
  return Color.hsv(hue * 360f, sat, value)
}

/**
 * Assigns interleaved ULL ports a lane per tile row group within their wall column. Returns an
 * empty map when there is no wiring data or the group's first non-empty wall isn't interleaved.
 */
fun ullInterleaveLanes(
  groupWalls: List<ScreenWall>,
  wiring: SignalWiringData?,
): Map<XDPortID, UllLaneStyle> {
  if (wiring == null) return emptyMap()
  // Only the first non-empty wall decides interleaving for the whole group; an all-empty group
  // yields null and returns empty.
  if (groupWalls.firstOrNull { !it.isEmpty }?.ullEffectiveCabling != UllCabling.INTERLEAVED) {
    return emptyMap()
  }
  val out = mutableMapOf<XDPortID, UllLaneStyle>()
  wiring.assignments
    .filter { it.panelChain.isNotEmpty() }
    .groupBy { it.panelChain.first().wallID to it.panelChain.map(PanelCoord::col).toSet() }
    .toList()
    .sortedBy { it.first.second.minOrNull() ?: 0 }
    .forEachIndexed { colIdx, (_, ports) ->
      val tiles = ports.groupBy { it.panelChain.map(PanelCoord::row).toSet() }
        .toList()
        .sortedBy { it.first.minOrNull() ?: 0 }
      // A column with only one row group gets no lane entry, so its ports fall back to the
      // ordinary port colour.
      if (tiles.size >= 2) {
        // The lane index follows top-to-bottom row order, the lane count is the number of row
        // groups, and colIdx is the column's rank by its leftmost column.
        tiles.forEachIndexed { ti, (_, group) -> group.forEach { out[it.portID] = UllLaneStyle(ti, tiles.size, colIdx) } }
      }
    }
  return out
}

/**
 * The canonical port color. Rules, in order:
 *  1. A wall using CVT port translation maps the port to its logical section slot and uses that
 *     slot's section colour.
 *  2. On a wall whose processor doesn't use distribution boxes, section A ports are coloured by
 *     processor (hue slot from `procNumber` when given, otherwise the processor index).
 *  3. Otherwise the standard `(portID)` section palette.
 */
fun wiringPortColor(portID: XDPortID, wall: ScreenWall?, procNumber: Double? = null): Color {
  // CVT translation takes priority over processor colouring, even for section A on walls without
  // distribution boxes.
  val slot = wall?.cvtPortSlot(portID.portNumber)
  if (slot != null) {
    return wiringPortColor(XDPortID(portID.processorIndex, slot.first, slot.second))
  }
  if (wall != null && !wall.processorType.usesDistributionBoxes && portID.xdSection == XDSection.A) {
    // procNumber 2.5 gives hue slot 1; with no procNumber the raw processor index serves as the
    // slot.
    val hueSlot = procNumber?.let { processorHueSlot(it) } ?: portID.processorIndex
    return processorPortColor(hueSlot, portID.portNumber, wall.effectiveProcessorPorts)
  }
  return wiringPortColor(portID)
}

/** Zero-based hue slot of a (possibly fractional) 1-based processor number. */
fun processorHueSlot(procNumber: Double): Int = floor(procNumber).toInt() - 1

// XD section → line colour (all XD section types use the same colour)
private val sectionLineHues = EnumMap<XDSection, Float>(XDSection::class.java).apply {
    // 210° on the colour wheel, expressed as a fraction because sectionLineColor scales by 360.
    val h = 210f / 360f
    XDSection.entries.forEach { put(it, h) }
}

// Processor hue slot → base hue (fraction of the colour wheel). Slots beyond
// the end of the list wrap around to hues already used.
private val processorHues: List<Float> = listOf(
    0.000f, 0.606f, 0.456f, 0.728f, 0.303f, 0.879f, 0.152f, 0.030f, 0.909f, 0.062f, 0.152f,
    0.264f, 0.697f, 0.364f, 0.030f, 0.091f, 0.455f, 0.212f, 0.030f, 0.091f,
)
// Non-negative modulo, so any slot maps into the list.
private fun processorHue(hueSlot: Int) = processorHues[hueSlot.mod(processorHues.size)]

/** Per-port colour within a processor: each processor keeps its single hue and
 *  its ports step from port 1 (lightest, least saturated) to the last port
 *  (darkest, most saturated). */
fun processorPortColor(hueSlot: Int, portNumber: Int, ports: Int): Color {
    // t runs 0..1 across ports; with 5 ports, port 3 gives t = 0.5, saturation 0.75, value 0.84. A
    // single port, or ports below 2, always gets the lightest colour.
    val t = if (ports > 1) ((portNumber - 1).toFloat() / (ports - 1)).coerceIn(0f, 1f) else 0f
    return Color.hsv(
        hue = processorHue(hueSlot) * 360f,
        saturation = 0.55f + 0.40f * t,   // ramps toward vivid ends…
        value = 1f - 0.32f * t,           // …with brightness stepping down
    )
}

// Per-processor layout shades: (wall, icon) saturation/value pairs painted in
// the processor's hue. Shade indexes wrap around the list.
private val layoutShades: List<FloatArray> = listOf(
    // {wallSat, wallVal, iconSat, iconVal}
    floatArrayOf(0.13f, 0.850f, 0.06f, 0.715f),
    floatArrayOf(0.13f, 0.695f, 0.06f, 0.560f),
    floatArrayOf(0.13f, 0.540f, 0.06f, 0.405f),
    floatArrayOf(0.13f, 0.385f, 0.06f, 0.250f),
    floatArrayOf(0.13f, 0.230f, 0.05f, 0.095f),
    floatArrayOf(0.12f, 0.075f, 0.04f, 0.040f),
    floatArrayOf(0.12f, 0.035f, 0.03f, 0.035f),
)

/** Wall background and icon tints (ARGB ints) for [procNumber]'s [shade]
 *  member. */
fun processorLayoutPalette(procNumber: Double, shade: Int = 0): Pair<Int, Int> {
    val hue = processorHue(processorHueSlot(procNumber)) * 360f
    val c = layoutShades[shade.mod(layoutShades.size)]
    val wall = Color.hsv(hue, c[0], c[1])
    val icon = Color.hsv(hue, c[2], c[3])
    return wall.toArgb() to icon.toArgb()
}

/** [processorLayoutPalette] with the group shade rule: index = the wall's
 *  order among the walls of this processor's non-ghost screens. */
fun layoutPalette(unit: ProcessorUnit, sc: ProcUnitScreen): Pair<Int, Int> {
    val num = unit.number.toDouble()
    // distinct() keeps several screens on the same wall from consuming separate shade indexes.
    val members = unit.screens.filter { !it.isGhost }.map { it.wallID }.distinct()
    // A wall not among the non-ghost screens gets index -1, which is clamped to shade 0 rather
    // than wrapping to the last shade.
    return processorLayoutPalette(num, members.indexOf(sc.wallID).coerceAtLeast(0))
}

/** Line colour for an XD section. */
fun sectionLineColor(section: XDSection): Color =
    Color.hsv(hue = (sectionLineHues[section] ?: 0.5f) * 360f, saturation = 0.95f, value = 0.65f)

// ── Content size ──

fun wiringRefPx(walls: List<ScreenWall>): Float =
    walls.firstOrNull()?.pixelsWide?.coerceAtLeast(1)?.toFloat() ?: 1f

/**
 * Width relative to the first wall; a wall twice as many pixels wide as the first spans 2 column
 * units per panel.
 */
fun wiringColUnits(w: ScreenWall, refPx: Float): Float = w.pixelsWide.toFloat() / refPx

fun wiringContentH(walls: List<ScreenWall>): Float {
    val refPx = wiringRefPx(walls)
    // The tallest wall, including its editor row offset, sets the content height; an empty list
    // gives 1.
    return walls.maxOfOrNull { w ->
        val colU = wiringColUnits(w, refPx)
        (w.editorPanelRowF.toFloat() + w.heightPanels.toFloat()) * w.panelAspect.toFloat() * colU
    } ?: 1f
}

/** True when the wiring diagram should plot walls at their EDITOR canvas
 *  coordinates: several walls whose first wall is not in group mirror mode.
 */
fun wiringUseEditorCoords(walls: List<ScreenWall>): Boolean =
    walls.size > 1 && walls.firstOrNull()?.groupMirrorMode != true

fun wiringContentW(walls: List<ScreenWall>): Float {
    val refPx = wiringRefPx(walls)

    // Editor coordinates: the content width is the widest editor column extent.
    if (wiringUseEditorCoords(walls)) {
        // Each wall's right edge is its editor column offset plus its width, scaled by its pixel
        // width relative to the first wall.
        return walls.maxOfOrNull { w ->
            (w.editorPanelColF.toFloat() + w.widthPanels) * wiringColUnits(w, refPx)
        } ?: 1f
    }

    var x = 0.0
    // Packed layout: walls sit side by side with no gap between them.
    for (w in walls) {
        x += w.widthPanels * wiringColUnits(w, refPx)
    }
    // Clamped so an empty list or zero-width walls never produce a zero-width canvas.
    return x.toFloat().coerceAtLeast(1f)
}

/** Per-panel visual row height in refPx units for computing vertical positions.
 *  Companion rows, rows without a logical panel and half-height logical panels
 *  return half of the parent panel height (pH/2). Full-height logical panels
 *  (isHalfHeightPanel=false) return the full parent panel height (pH). */
fun wiringRowH(w: ScreenWall, vRow: Int, col: Int, panelW: Float): Float {
    val pH = panelW * w.panelAspect.toFloat()
    if (w.isCompanionRow(vRow, col)) return pH / 2f
    // Rows with no logical panel still take half height so later rows keep a stable position.
    val logRow = w.logicalRow(vRow, col) ?: return pH / 2f
    return if (w.isHalfHeightPanel(logRow, col)) pH / 2f else pH
}

/** Y-position of a wiring cell in canvas-normalized units, accounting for
 *  per-panel row heights (companions / half-height logical panels = pH/2). */
fun wiringRowY(w: ScreenWall, vRow: Int, col: Int, panelW: Float): Float {
    var y = 0f
    // Heights are summed per column because companion and half-height rows can differ between
    // columns, so the same vRow may sit at different Y in different columns.
    for (r in 0 until vRow) y += wiringRowH(w, r, col, panelW)
    return y
}

/**
 * Number of processors claimed by the non-empty, non-projector walls that come
 * before [activeWall]'s processor group in [allWalls]. Each sub-group and each
 * processor group is counted once; walls sharing the active wall's sub-group
 * are skipped.
 */
fun globalProcessorOffset(activeWall: ScreenWall, allWalls: List<ScreenWall>): Int {
    val activeProcGroup = activeWall.processorGroupID
    val activeSubGroup  = activeWall.subgroupID

    // Walls belonging to the active wall's processor group
    val activeGroupWallIDs: Set<UUID> = if (activeProcGroup != null) {
        allWalls.filter { it.processorGroupID == activeProcGroup }.map { it.id }.toSet()
    } else setOf(activeWall.id)

    var procOffset = 0

    val seenProcGroups = HashSet<UUID>()
    val seenSubGroups  = HashSet<UUID>()

    for (w in allWalls) {
        if (w.isEmpty || w.isProjector) continue
        // Walls are visited in list order, so only walls listed before the first member of the
        // active group contribute; empty and projector walls never stop the scan.
        if (w.id in activeGroupWallIDs) break  // reached active group — stop

        // Walls sharing the active wall's sub-group add nothing to the offset.
        if (activeSubGroup != null && w.subgroupID == activeSubGroup) continue

        val procGroup = w.processorGroupID
        val subGroup  = w.subgroupID

        when {
            subGroup != null -> {
                // A sub-group is counted once, using all its walls, the first time any member is
                // met; it takes precedence over the wall's processor group.
                if (seenSubGroups.add(subGroup))
                    procOffset += com.lorlanix.routing.WiringAutoRouter.baseProcessorCount(
                        allWalls.filter { it.subgroupID == subGroup })
            }
            procGroup != null -> {
                if (seenProcGroups.add(procGroup))
                    procOffset += com.lorlanix.routing.WiringAutoRouter.baseProcessorCount(
                        allWalls.filter { it.processorGroupID == procGroup })
            }
            else -> procOffset += com.lorlanix.routing.WiringAutoRouter.baseProcessorCount(listOf(w))
        }
    }
    return procOffset
}

/**
 * Builds the mapping from a given processor index to the processor number used
 * for [wall] on the Processing diagram, from the wall's processor group key,
 * its global processor offset, the group's base processor count and whether
 * backups get their own processor number.
 */
fun processingProcNumberFor(
    wall: ScreenWall,
    allWalls: List<ScreenWall>,
    configs: List<ProcessorConfig>,
): (Int) -> Double {
    val activeWalls = allWalls.filter { !it.isEmpty && !it.isProjector }
    // The same key rule (sub-group, then processor group, then wall id) must match how configs are
    // keyed, or lookups in the lambda miss.
    val groupKey = processorGroupKey(wall.subgroupID, wall.processorGroupID, wall.id)
    val procOffset = globalProcessorOffset(wall, allWalls)
    // maxOf(1, …) keeps a group from claiming a 0-wide slot.
    val activeGroupWalls = wall.processorGroupID
        ?.let { gid -> activeWalls.filter { it.processorGroupID == gid } }
        ?: listOf(wall)
    // baseProcessorCount may return 0 for a group, which would collapse every processor number
    // onto the offset.
    val groupSize = maxOf(1, com.lorlanix.routing.WiringAutoRouter.baseProcessorCount(activeGroupWalls))
    val backupOwnNumber = wall.processorType.backupGetsOwnProcessorNumber

    return { given ->
        processingProcNumberAt(
            backupOwnNumber, groupSize, procOffset,
            groupKey, configs, given,
        )
    }
}

// Processor number for index [given]: a backup index shows the number of the primary it mirrors
// unless backups get their own number (the rule of deriveProcessorUnits).
private fun processingProcNumberAt(
    backupOwnNumber: Boolean, groupSize: Int, procOffset: Int,
    groupKey: String, configs: List<ProcessorConfig>, given: Int,
): Double {
    val localIdx = if (backupOwnNumber || given < groupSize) given else given - groupSize
    return effectiveProcessorNumber(procOffset + localIdx + 1, groupKey, localIdx, configs)
}

// ── Power-wiring circuit-badge geometry ──────────

/** Radius of a port's power-circuit badge for a panel of [panelW] px. */
fun powerCircuitBadgeRadius(panelW: Float): Float =
    (panelW * 0.34f).coerceIn(14f, 28f)

/**
 * Extra headroom (px, ≥ 0) needed above a screen cell for Y-cable circuit
 * badges. Zero in signal mode, without power wiring, or when no circuit has
 * Y-cable branches and a non-empty panel chain.
 */
fun yCableBadgeHeadroom(
    powerWiring: PowerWiringData?, signalMode: Boolean, panelW: Float, panelAspect: Float,
): Float {
    // Powerless or signal-mode diagrams need no headroom; the early return also guarantees distros
    // is non-null before the !! below.
    if (signalMode || powerWiring?.distros.isNullOrEmpty()) return 0f
    val hasYCircuit = powerWiring!!.distros.any { d ->
        d.socapexOutputs.any { s ->
            s.circuits.any { it.yCableBranches != null && it.panelChain.isNotEmpty() }
        }
    }
    if (!hasYCircuit) return 0f
    val panelH = panelW * panelAspect
    // Worked example: panelW 50 gives badge radius 17 plus 30 of stagger, so r is 47; with
    // panelAspect 1 the half panel is 25, so headroom is 22.
    val r = powerCircuitBadgeRadius(panelW) + panelW * 0.6f  // + Y-mode outbound stagger
    // Only the part of the badge reach that extends past the cell's half height needs extra space;
    // smaller reaches yield zero.
    return (r - panelH / 2f).coerceAtLeast(0f)
}

/**
 * Paints the wiring diagram for a wall group: wall backgrounds, signal or power fills,
 * grid lines, wall labels, wiring lines and port / circuit badges. No clipping is done here.
 */
fun DrawScope.drawWiringGrid(
    groupWalls: List<ScreenWall>,
    wiring: SignalWiringData?,
    powerWiring: PowerWiringData?,
    signalMode: Boolean,
    selectedPortID: XDPortID?,
    selectedCircuitID: String?,
    panelW: Float,
    offsetX: Float,
    offsetY: Float,
    viewFromRear: Boolean,
    textMeasurer: TextMeasurer,
    wall: ScreenWall,
    allWalls: List<ScreenWall>,
    globalProcessorOffset: Int,
    screenGapPx: Float,
    procNumberFor: ((Int) -> Double)? = null,
    portLabelFor: ((UUID, XDPortID) -> ProcPortLabel?)? = null,
    cameraStyle: Boolean,
    faultPorts: Set<XDPortID> = emptySet(),
) {
    val totalCols = groupWalls.sumOf { it.widthPanels }
    val numWalls = groupWalls.size

    // Sized at least 1 so a group with no columns still gets a valid array; colWall maps each
    // global column to the index of the wall that owns it.
    val colWall = IntArray(maxOf(totalCols, 1))
    val colOffStart = IntArray(numWalls)
    run {
        var c = 0
        groupWalls.forEachIndexed { wi, w ->
            colOffStart[wi] = c
            // The bound check stops a write past the array when the widths sum to zero but a wall
            // still reports columns; otherwise c ends equal to totalCols.
            repeat(w.widthPanels) { if (c < colWall.size) colWall[c++] = wi }
        }
    }
    val useEditorCoords = wiringUseEditorCoords(groupWalls)
    val totalWidthCols = wiringContentW(groupWalls)
    val refPx = wiringRefPx(groupWalls)

    // unitStart holds each wall's running start in grid-column units, and unitTotal the whole
    // group's width in those units. With two walls of 4 columns at 1.0 and 1.5 units each, the
    // starts are 0 and 4, and the total is 10.
    val unitStart = FloatArray(numWalls)
    var unitTotal = 0f
    groupWalls.forEachIndexed { wi, w ->
        unitStart[wi] = unitTotal
        unitTotal += w.widthPanels * wiringGridColUnits(refPx, w)
    }

    // ── Wall backgrounds — alternating-colour checkerboard under the wiring.
    //   Skipped in camera style. ──
    if (!cameraStyle) run {
        var colOff = 0
        for (w in groupWalls) {
            val c1 = wallLightColor(w.colorIndex); val c2 = wallDarkColor(w.colorIndex)
            val wpw = wiringGridWallPanelW(panelW, refPx, w)
            for (col in 0 until w.widthPanels) {
                val globalCol = colOff + col
                val x = wiringGridGlobalX(colWall, totalCols, useEditorCoords, groupWalls,
                    colOffStart, viewFromRear, totalWidthCols, offsetX, panelW,
                    unitStart, unitTotal, numWalls, screenGapPx, refPx, globalCol)
                val vRows = w.visualRowCount(col); var rowY = wiringGridWallYTop(useEditorCoords, offsetY, panelW, refPx, w)
                for (vRow in 0 until vRows) {
                    val rh = wiringRowH(w, vRow, col, wpw)
                    // When a visual row has no logical row, visual row 1 falls back to logical row
                    // 0 and every other row to the last logical row. This keeps the checkerboard
                    // parity defined for companion rows.
                    val logRow = w.logicalRow(vRow, col) ?: if (vRow == 1) 0 else w.heightRows - 1
                    // The parity of logical row plus column alternates the two wall colours. Cells
                    // whose sum is even take the light colour.
                    val isLight = (logRow + col) % 2 == 0
                    // A disabled tile gets no checkerboard colour: a structural slot is drawn
                    // as a translucent grey plate, any other disabled tile is left empty.
                    if (w.isTileDisabled(col, vRow)) {
                        if (w.isStructuralTile(col, vRow)) {
                            drawRect(
                                color = Color.Gray.copy(alpha = 0.18f),
                                topLeft = Offset(x + 1f, rowY + 1f),
                                size = Size(wpw - 2f, rh - 2f),
                            )
                        }
                        // rowY must still advance past a skipped tile, or every cell below it
                        // would be drawn one row too high.
                        rowY += rh
                        continue
                    }
                    val inCanvas = w.isColumnWithinCanvas(col) && w.isVisualRowWithinCanvas(vRow, col)
                    // Cells outside the wall's canvas are drawn faint, so the active area stands
                    // out.
                    val alpha = if (inCanvas) 0.55f else 0.15f
                    drawRect(
                        color = (if (isLight) c1 else c2).copy(alpha = alpha),
                        topLeft = Offset(x + 1f, rowY + 1f),
                        size = Size(wpw - 2f, rh - 2f),
                    )
                    rowY += rh
                }
            }
            colOff += w.widthPanels
        }
    }

    // ── Per-port lane colour/offset, computed once and shared by the signal fill,
    //   the signal lines and the badge pass. ──
    val interleaveLanes = ullInterleaveLanes(groupWalls, wiring)

    // ── Signal mode: colour each assigned panel-cell ──
    if (signalMode && wiring != null) {
        var colOff = 0
        for (w in groupWalls) {
            val wpw = wiringGridWallPanelW(panelW, refPx, w)
            for (col in 0 until w.widthPanels) {
                val globalCol = colOff + col
                val x = wiringGridGlobalX(colWall, totalCols, useEditorCoords, groupWalls,
                    colOffStart, viewFromRear, totalWidthCols, offsetX, panelW,
                    unitStart, unitTotal, numWalls, screenGapPx, refPx, globalCol)
                val vRows = w.visualRowCount(col); var rowY = wiringGridWallYTop(useEditorCoords, offsetY, panelW, refPx, w)
                for (vRow in 0 until vRows) {
                    val rh = wiringRowH(w, vRow, col, wpw)
                    val coord = PanelCoord(col, vRow, w.id)
                    // Cells with no port assignment are left unfilled in signal mode.
                    val pid = wiring.portID(coord)
                    if (pid != null) {
                        // A moved processor port is coloured by its relocated label.
                        val movedLabel = portLabelFor?.invoke(w.id, pid)
                        // The colour comes from the relocated port, but fault and selection checks
                        // below still use the port's own ID.
                        val renderPortID = movedLabel?.portID ?: pid
                        // A shared-lane port takes its lane colour; otherwise the processor colour.
                        val lane = interleaveLanes[renderPortID]
                        // A faulted port tints its panel fill red.
                        val baseColor =
                            if (pid in faultPorts) Color(0xFFFF1744)
                            else if (lane != null) lane.color
                            else wiringPortColor(renderPortID, w,
                                movedLabel?.procNumber ?: procNumberFor?.invoke(pid.processorIndex)
                                    ?: (pid.processorIndex + globalProcessorOffset + 1).toDouble())
                        // A fault outranks selection. Shared-lane ports get stronger alphas
                        // because their lane colours are meant to be told apart.
                        val alpha = when {
                            pid in faultPorts -> 0.45f
                            selectedPortID == pid -> if (lane != null) 0.85f else 0.55f
                            else -> if (lane != null) 0.62f else 0.28f
                        }
                        drawRect(
                            color = baseColor.copy(alpha = alpha),
                            topLeft = Offset(x + 1f, rowY + 1f),
                            size = Size(wpw - 2f, rh - 2f),
                        )
                    }
                    rowY += rh
                }
            }
            colOff += w.widthPanels
        }
    }

    // ── Power mode: tint each circuit's panels by phase; with a circuit selected,
    //   it is drawn brighter and the others dimmer. ──
    if (!signalMode && powerWiring != null) {
        for (distro in powerWiring.distros) {
            for (soc in distro.socapexOutputs) {
                for (circuit in soc.circuits) {
                    // The selected ID is compared as a string, so a null selection matches no
                    // circuit.
                    val isSelected = selectedCircuitID == circuit.id.toString()
                    // With nothing selected, every circuit shows at a middle alpha. With a
                    // selection, the chosen circuit is brightened and the rest dimmed.
                    val baseAlpha = when {
                        selectedCircuitID == null -> 0.45f
                        isSelected -> 0.70f
                        else -> 0.20f
                    }
                    val base = phaseColors[circuit.phase] ?: Color.Gray
                    val baseColor = base.copy(alpha = baseAlpha)
                    circuit.panelChain.forEach { coord ->
                        val cell = panelCenterXY(coord, groupWalls, panelW, offsetX, offsetY, viewFromRear, screenGapPx)
                        if (cell != null) {
                            val (cx, cy) = cell
                            // A panel whose wall is not in this group is skipped. return@forEach
                            // leaves only this panel's iteration.
                            val panelWallW = groupWalls.firstOrNull { it.id == coord.wallID } ?: run {
                                return@forEach
                            }
                            // Tint the cell around the panel centre; companion and half-height
                            // rows get half the panel height.
                            val wpw = wiringGridWallPanelW(panelW, refPx, panelWallW)
                            val pH = wpw * panelWallW.panelAspect.toFloat()
                            // A cell counts as half height when it is a companion row, or when its
                            // logical row is a half-height panel. A visual row with no logical row
                            // is treated as full height.
                            val isHalf = panelWallW.isCompanionRow(coord.row, coord.col) ||
                                (panelWallW.logicalRow(coord.row, coord.col)?.let {
                                    panelWallW.isHalfHeightPanel(it, coord.col)
                                } ?: false)
                            // A half-height cell is centred on the panel centre with half the
                            // height. With wpw 40 and aspect 0.5, pH is 20 and the tinted height
                            // is 10.
                            val actualH = if (isHalf) pH / 2f else pH
                            drawRect(
                                color = baseColor,
                                topLeft = Offset(cx - wpw / 2 + 1f, cy - actualH / 2 + 1f),
                                size = Size(wpw - 2f, actualH - 2f),
                            )
                        }
                    }
                }
            }
        }
    }

    // ── Grid lines ──
    val gridLineColor = Color.White.copy(alpha = if (cameraStyle) 0.45f else 0.12f)
    run {
        var colOff = 0
        for (w in groupWalls) {
            val wpw = wiringGridWallPanelW(panelW, refPx, w)
            for (col in 0 until w.widthPanels) {
                val globalCol = colOff + col
                val x = wiringGridGlobalX(colWall, totalCols, useEditorCoords, groupWalls,
                    colOffStart, viewFromRear, totalWidthCols, offsetX, panelW,
                    unitStart, unitTotal, numWalls, screenGapPx, refPx, globalCol)
                val vRows = w.visualRowCount(col)
                // This is the column's full height as the sum of its visual row heights. It is
                // summed in Double and then narrowed to Float.
                val totalH = (0 until vRows).sumOf { wiringRowH(w, it, col, wpw).toDouble() }.toFloat()

                val yTop = wiringGridWallYTop(useEditorCoords, offsetY, panelW, refPx, w)
                val strokeW = if (cameraStyle) max(1f, panelW * 0.012f) else 0.5f
                // With tile gaps, draw an open rect per cell, skipping removed tiles.
                if (w.hasTileGaps) {
                    var y = yTop
                    for (v in 0 until vRows) {
                        val rh = wiringRowH(w, v, col, wpw)
                        if (!w.isTileRemoved(col, v)) {
                            drawRect(
                                color = gridLineColor,
                                topLeft = Offset(x, y),
                                size = Size(wpw, rh),
                                style = Stroke(width = strokeW),
                            )
                        }
                        y += rh
                    }
                    // continue skips the shared-line drawing below for this column.
                    continue
                }
                // Vertical lines
                drawLine(
                    color = gridLineColor,
                    start = Offset(x, yTop),
                    end = Offset(x, yTop + totalH),
                    strokeWidth = strokeW,
                )
                // Only the last column draws its right edge. Every other column's right edge is
                // the next column's left line.
                if (col == w.widthPanels - 1) {
                    drawLine(
                        color = gridLineColor,
                        start = Offset(x + wpw, yTop),
                        end = Offset(x + wpw, yTop + totalH),
                        strokeWidth = strokeW,
                    )
                }
                // Horizontal lines between visual rows
                var rowY = wiringGridWallYTop(useEditorCoords, offsetY, panelW, refPx, w)
                // The range is inclusive, so vRows rows draw vRows + 1 lines, the bottom edge
                // included. rowY is not advanced after the last line.
                for (vRow in 0..vRows) {
                    drawLine(
                        color = gridLineColor,
                        start = Offset(x, rowY),
                        end = Offset(x + wpw, rowY),
                        strokeWidth = if (cameraStyle) max(1f, panelW * 0.012f) else 0.5f,
                    )
                    if (vRow < vRows) rowY += wiringRowH(w, vRow, col, wpw)
                }
            }
            colOff += w.widthPanels
        }
    }

    // Top of the power circuit badges in a multi-wall group, so the wall name labels can
    // be placed clear of them.
    val circuitBadgeTop: Float? = if (!signalMode && powerWiring != null && groupWalls.size > 1) {
        // This is the highest panel centre among all circuits, lifted by one badge radius, giving
        // the top edge of the topmost circuit badge.
        powerWiring.distros
            .asSequence()
            .flatMap { distro -> distro.socapexOutputs.asSequence() }
            .flatMap { soc -> soc.circuits.asSequence() }
            .mapNotNull { circuit ->
                circuit.panelChain.mapNotNull { coord ->
                    panelCenterXY(coord, groupWalls, panelW, offsetX, offsetY, viewFromRear, screenGapPx)?.y
                }.minOrNull()
            }
            .minOrNull()
            ?.let { topPanelY -> topPanelY - powerCircuitBadgeRadius(panelW) }
    } else null

    // When the walls of a multi-wall group are unified, label the whole group with a single
    // name centred over the group.
    if (groupWalls.size > 1 && groupWalls.first().groupUnifiedMode) {
        val groupText = groupLabel(groupWalls, allWalls)
        val tl = textMeasurer.measure(
            text = groupText,
            style = TextStyle(
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
            ),
        )
        // Both the first and last columns are measured at their start and end. With a rear view
        // the order flips, so the min and max of the four x values give the true span.
        val startX = wiringGridGlobalX(colWall, totalCols, useEditorCoords, groupWalls,
            colOffStart, viewFromRear, totalWidthCols, offsetX, panelW,
            unitStart, unitTotal, numWalls, screenGapPx, refPx, 0)
        val endX = wiringGridGlobalX(colWall, totalCols, useEditorCoords, groupWalls,
            colOffStart, viewFromRear, totalWidthCols, offsetX, panelW,
            unitStart, unitTotal, numWalls, screenGapPx, refPx, 0) + wiringGridGlobalPanelW(groupWalls, colWall, totalCols, panelW, refPx, 0)
        val rightStartX = wiringGridGlobalX(colWall, totalCols, useEditorCoords, groupWalls,
            colOffStart, viewFromRear, totalWidthCols, offsetX, panelW,
            unitStart, unitTotal, numWalls, screenGapPx, refPx, totalCols - 1)
        val rightEndX = wiringGridGlobalX(colWall, totalCols, useEditorCoords, groupWalls,
            colOffStart, viewFromRear, totalWidthCols, offsetX, panelW,
            unitStart, unitTotal, numWalls, screenGapPx, refPx, totalCols - 1) + wiringGridGlobalPanelW(groupWalls, colWall, totalCols, panelW, refPx, totalCols - 1)
        // Span the whole group, from its leftmost to its rightmost edge.
        val spanMinX = listOf(startX, endX, rightStartX, rightEndX).min()
        val spanMaxX = listOf(startX, endX, rightStartX, rightEndX).max()
        val centerX = (spanMinX + spanMaxX) / 2f
        val gx = centerX - tl.size.width / 2f
        // The group label sits above the tallest wall, whose top y is the smallest.
        val wallTopY = groupWalls.minOf { wiringGridWallYTop(useEditorCoords, offsetY, panelW, refPx, it) }
        // The name label's y is derived from circuitBadgeTop, a default position 8 px above the
        // wall top, and the label's height.
        val gy = wiringGridNameLabelY(circuitBadgeTop, wallTopY - tl.size.height - 8f, tl.size.height)
        drawRoundRect(
            color = Color.Black.copy(alpha = 0.55f),
            topLeft = Offset(gx - 6f, gy - 2f),
            size = Size(tl.size.width + 12f, tl.size.height + 4f),
            cornerRadius = CornerRadius(4f, 4f),
        )
        drawText(tl, topLeft = Offset(gx, gy))
    } else if (groupWalls.size > 1) {
        // Draw a label above each wall and, outside editor coordinates, a divider line
        // between adjacent walls.
        var colOff = 0
        groupWalls.forEachIndexed { idx, w ->
            val startCol = colOff
            val endCol = colOff + w.widthPanels

            // Divider between this wall and the previous one (skip on first)
            if (idx > 0 && !useEditorCoords) {
                // max takes the right edge of the gap between the two walls whichever way the view
                // faces.
                val gapX = max(wiringGridGlobalX(colWall, totalCols, useEditorCoords, groupWalls, colOffStart, viewFromRear, totalWidthCols, offsetX, panelW, unitStart, unitTotal, numWalls, screenGapPx, refPx, startCol - 1), wiringGridGlobalX(colWall, totalCols, useEditorCoords, groupWalls, colOffStart, viewFromRear, totalWidthCols, offsetX, panelW, unitStart, unitTotal, numWalls, screenGapPx, refPx, startCol))
                val prevWall = groupWalls[idx - 1]
                // The divider spans the taller of the two adjacent walls.
                val gapH = max(wiringGridWallTotalH(panelW, refPx, prevWall), wiringGridWallTotalH(panelW, refPx, w))
                drawLine(
                    color = Color.White.copy(alpha = 0.45f),
                    start = Offset(gapX, offsetY),
                    end = Offset(gapX, offsetY + gapH),
                    strokeWidth = 2f,
                )
            }

            // Label centred above this wall.
            val startX = wiringGridGlobalX(colWall, totalCols, useEditorCoords, groupWalls,
                colOffStart, viewFromRear, totalWidthCols, offsetX, panelW,
                unitStart, unitTotal, numWalls, screenGapPx, refPx, startCol)
            val endX = wiringGridGlobalX(colWall, totalCols, useEditorCoords, groupWalls,
                colOffStart, viewFromRear, totalWidthCols, offsetX, panelW,
                unitStart, unitTotal, numWalls, screenGapPx, refPx, startCol) + wiringGridGlobalPanelW(groupWalls, colWall, totalCols, panelW, refPx, startCol)
            val rightStartX = wiringGridGlobalX(colWall, totalCols, useEditorCoords, groupWalls,
                colOffStart, viewFromRear, totalWidthCols, offsetX, panelW,
                unitStart, unitTotal, numWalls, screenGapPx, refPx, endCol - 1)
            val rightEndX = wiringGridGlobalX(colWall, totalCols, useEditorCoords, groupWalls,
                colOffStart, viewFromRear, totalWidthCols, offsetX, panelW,
                unitStart, unitTotal, numWalls, screenGapPx, refPx, endCol - 1) + wiringGridGlobalPanelW(groupWalls, colWall, totalCols, panelW, refPx, endCol - 1)
            val allXsIds = listOf(startX, endX, rightStartX, rightEndX)
            val centerX = (allXsIds.min() + allXsIds.max()) / 2f
            // The fallback order is the wall name, then the group name, then a one-based "Screen
            // n".
            val label = w.name.ifEmpty { w.groupName.ifEmpty { "Screen ${idx + 1}" } }
            val tl = textMeasurer.measure(
                text = label,
                style = TextStyle(
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                ),
            )
            val lx = centerX - tl.size.width / 2f
            val wallTopY = wiringGridWallYTop(useEditorCoords, offsetY, panelW, refPx, w)
            val ly = wiringGridNameLabelY(circuitBadgeTop, wallTopY - tl.size.height - 8f, tl.size.height)
            // Black-rounded chip behind the label
            drawRoundRect(
                color = Color.Black.copy(alpha = 0.55f),
                topLeft = Offset(lx - 6f, ly - 2f),
                size = Size(tl.size.width + 12f, tl.size.height + 4f),
                cornerRadius = CornerRadius(4f, 4f),
            )
            drawText(tl, topLeft = Offset(lx, ly))

            colOff += w.widthPanels
        }
    }

    // ── Signal mode: draw signal flow lines connecting the panels of each port's
    //   assignment so each signal path can be traced.
    //   Lines are drawn AFTER the colour fill so they land on top of it, and BEFORE
    //   the port-number badges so the badge circles appear above the lines.
    //   A- and C-section ports are drawn last, on top of the others.
    if (signalMode && wiring != null) {
        // sortedWith is stable, so ports within each draw tier keep their assignment order.
        val sortedByinsideOut = wiring.assignments.sortedWith(
            compareBy { a ->
                when (a.portID.xdSection) {
                    XDSection.A, XDSection.C -> 1  // outer: drawn last → on top
                    else -> 0                      // inner: drawn first → underneath
                }
            }
        )
        for (assignment in sortedByinsideOut) {
            val isSelected = selectedPortID == assignment.portID
            // The wall that owns the chain's first panel gives the colour context. It is null for
            // an empty chain or a wall outside this group.
            val lineWall = assignment.panelChain.firstOrNull()?.wallID?.let { lwid -> groupWalls.firstOrNull { it.id == lwid } }
            // Colour the line by the moved label when the port has been moved.
            val movedLabel = assignment.panelChain.firstOrNull()?.wallID?.let { lwid ->
                portLabelFor?.invoke(lwid, assignment.portID)
            }
            val lineProcNum = movedLabel?.procNumber
                ?: procNumberFor?.invoke(assignment.portID.processorIndex)
                ?: (assignment.portID.processorIndex + globalProcessorOffset + 1).toDouble()
            // A fault always draws red and outranks the lane colour. The lane colour outranks the
            // processor colour.
            val lineColor = if (assignment.portID in faultPorts) Color(0xFFFF1744)
                else interleaveLanes[movedLabel?.portID ?: assignment.portID]?.color
                    ?: wiringPortColor(movedLabel?.portID ?: assignment.portID,
                        lineWall, lineProcNum)
            // In camera style a faulted or selected port gets a thicker line.
            val strokeW = if (cameraStyle)
                // The camera style width is not clamped. The other style caps the width at 3 or
                // 4.5 px so lines stay thin on large panels.
                panelW * (if (assignment.portID in faultPorts || isSelected) 0.11f else 0.07f)
            else
                if (isSelected) min(panelW * 0.10f, 4.5f) else min(panelW * 0.07f, 3.0f)
            val lineAlpha = if (isSelected) 1.0f else 0.85f
            val rawCenters = assignment.panelChain.mapNotNull { coord ->
                panelCenterXY(coord, groupWalls, panelW, offsetX, offsetY, viewFromRear, screenGapPx)
            }
            // Offset this port's line sideways by its lane.
            val lane = interleaveLanes[assignment.portID]
            // Lanes are spread around the panel centre with a spacing of 0.62 of panelW divided by
            // the lane count. With 3 lanes and panelW 60, the spacing is 12.4, so the offsets are
            // -12.4, 0 and +12.4.
            val centers = if (lane == null) rawCenters else {
                val max = panelW * 0.62f / lane.laneCount
                rawCenters.map { pt ->
                    pt.copy(x = pt.x + (lane.lane - (lane.laneCount - 1) / 2f) * max)
                }
            }
            // A chain with fewer than two located centres gets no line or dots.
            if (centers.size >= 2) {
                // Connect each consecutive pair of panel centres with a line segment.
                for (i in 0 until centers.size - 1) {
                    drawLine(
                        color = lineColor.copy(alpha = lineAlpha),
                        start = centers[i],
                        end = centers[i + 1],
                        strokeWidth = strokeW,
                        cap = StrokeCap.Round,
                    )
                }
                // A small solid dot at each panel centre.
                for (pt in centers) {
                    drawCircle(
                        color = lineColor.copy(alpha = lineAlpha),
                        radius = strokeW * 1.5f,
                        center = pt,
                    )
                }
            }
        }

        // ── Processor-zone separator lines ──
        // When several processors feed the group, draw a semitransparent yellow line at
        // the boundary between each pair of adjacent processor zones.
        val splitAxisHint = if (groupWalls.size == 1) groupWalls[0].resolvedSplitAxis else null
        // Horizontal separators apply only to a single wall split by rows. Every other case uses
        // vertical separators.
        if (splitAxisHint == ProcessorSplitAxis.ROWS) {
            // Rows split (single wall): horizontal separators between processor bands.
            val w = groupWalls[0]
            val bandMinY = HashMap<Int, Float>()
            val bandMaxY = HashMap<Int, Float>()
            for (col in 0 until w.widthPanels) {
                var cy = wiringGridWallYTop(useEditorCoords, offsetY, panelW, refPx, w)
                val vRows = w.visualRowCount(col)
                for (vRow in 0 until vRows) {
                    val rh = wiringRowH(w, vRow, col, wiringGridWallPanelW(panelW, refPx, w))
                    val c = PanelCoord(col, vRow, w.id)
                    val pid = wiring.portID(c)
                    if (pid != null) {
                        val pi = pid.processorIndex
                        // Each processor's vertical band is tracked from the top of its highest
                        // cell to the bottom of its lowest one.
                        bandMinY[pi] = min(bandMinY[pi] ?: cy, cy)
                        bandMaxY[pi] = max(bandMaxY[pi] ?: (cy + rh), cy + rh)
                    }
                    cy += rh
                }
            }
            if (bandMinY.size > 1) {
                // Bands are ordered by their top y. Each separator sits midway between one band's
                // bottom and the next band's top.
                val sortedPIs = bandMinY.keys.sortedBy { bandMinY[it] }
                val lineRight = panelW * wiringContentW(groupWalls)
                for (i in 1 until sortedPIs.size) {
                    // The !! cannot fail, because bandMinY and bandMaxY are always filled
                    // together.
                    val prevBottom = bandMaxY[sortedPIs[i - 1]]!!
                    val nextTop    = bandMinY[sortedPIs[i]]!!
                    val splitY     = (prevBottom + nextTop) / 2f
                    drawLine(
                        color = Color.Yellow.copy(alpha = 0.65f),
                        start = Offset(offsetX, splitY),
                        end   = Offset(offsetX + lineRight, splitY),
                        strokeWidth = 1.5f,
                    )
                }
            }
        } else {
            // Column split: each column belongs to the processor of its first wired panel;
            // a vertical separator is drawn between adjacent processor spans.
            val procXMin = HashMap<Int, Float>()
            val procXMax = HashMap<Int, Float>()
            var colOff = 0
            for (w in groupWalls) {
                for (col in 0 until w.widthPanels) {
                    // First panel in this column that belongs to a processor's port.
                    var procID = -1
                    val vRows2 = w.visualRowCount(col)
                    for (vRow2 in 0 until vRows2) {
                        val pid = wiring.portID(PanelCoord(col, vRow2, w.id))
                        // Only the first wired panel of a column decides that column's processor.
                        if (pid != null) { procID = pid.processorIndex; break }
                    }
                    if (procID >= 0) {
                        val globalCol = colOff + col
                        val startX = wiringGridGlobalX(colWall, totalCols, useEditorCoords, groupWalls,
                            colOffStart, viewFromRear, totalWidthCols, offsetX, panelW,
                            unitStart, unitTotal, numWalls, screenGapPx, refPx, globalCol)
                        val endX = startX + wiringGridWallPanelW(panelW, refPx, w)
                        procXMin[procID] = min(procXMin[procID] ?: startX, startX)
                        procXMax[procID] = max(procXMax[procID] ?: endX, endX)
                    }
                }
                colOff += w.widthPanels
            }
            if (procXMin.size > 1) {
                // Spans are ordered by their left x. Each separator sits midway between adjacent
                // spans.
                val sortedPIs = procXMin.keys.sortedBy { procXMin[it] }
                val lineBottom = panelW * wiringContentH(groupWalls)
                for (i in 1 until sortedPIs.size) {
                    val prevRight = procXMax[sortedPIs[i - 1]]!!
                    val nextLeft  = procXMin[sortedPIs[i]]!!
                    val splitX    = (prevRight + nextLeft) / 2f
                    drawLine(
                        color = Color.Yellow.copy(alpha = 0.65f),
                        start = Offset(splitX, offsetY),
                        end   = Offset(splitX, offsetY + lineBottom),
                        strokeWidth = 1.5f,
                    )
                }
            }
        }
    }

    // ── Power mode: circuit path lines (panel-to-panel), drawn on top of the fill.
    //   Y-cable circuits draw each branch plus the lines to their junction hub. ──
    if (!signalMode && powerWiring != null) {
        for (distro in powerWiring.distros) {
            for (soc in distro.socapexOutputs) {
                for (circuit in soc.circuits) {
                    val baseColor = (phaseColors[circuit.phase] ?: Color.Gray).copy(alpha = 0.80f)
                    val strokeW = min(panelW * 0.08f, 3.0f)

                    // ── Y-cable: one polyline per branch + a junction hub dot ──
                    val branches = circuit.yCableBranches
                    // Y-cable circuits draw their branches and ignore the plain panel chain.
                    if (branches != null) {
                        for (branch in branches) {
                            val centers = branch.mapNotNull { coord ->
                                panelCenterXY(coord, groupWalls, panelW, offsetX, offsetY, viewFromRear, screenGapPx)
                            }
                            if (centers.size >= 2) {
                                for (i in 0 until centers.size - 1) {
                                    drawLine(
                                        color = baseColor,
                                        start = centers[i],
                                        end = centers[i + 1],
                                        strokeWidth = strokeW,
                                    )
                                }
                            }
                            // Dots are drawn even for a single-panel branch, so a one-panel branch
                            // still shows its centre.
                            for (pt in centers) {
                                drawCircle(color = baseColor, radius = strokeW * 1.6f, center = pt)
                            }
                        }
                        // Lines from the junction to each branch start, plus the hub dot.
                        yCableLayout(branches, groupWalls, panelW, offsetX, offsetY, viewFromRear, screenGapPx)?.let { layout ->
                            val hubR = (panelW * 0.12f).coerceIn(3f, 7f)
                            for (bs in layout.branchStarts) {
                                drawLine(color = baseColor, start = layout.junction, end = bs, strokeWidth = strokeW)
                            }
                            drawCircle(color = baseColor, radius = hubR, center = layout.junction)
                        }
                    } else if (circuit.panelChain.size >= 2) {
                        // ── Plain circuit: the linear panel chain ──
                        val centers = circuit.panelChain.mapNotNull { coord ->
                            panelCenterXY(coord, groupWalls, panelW, offsetX, offsetY, viewFromRear, screenGapPx)
                        }
                        if (centers.size >= 2) {
                            for (i in 0 until centers.size - 1) {
                                drawLine(
                                    color = baseColor,
                                    start = centers[i],
                                    end = centers[i + 1],
                                    strokeWidth = strokeW,
                                )
                            }
                            for (pt in centers) {
                                drawCircle(color = baseColor, radius = strokeW * 1.6f, center = pt)
                            }
                        }
                    }
                }
            }
        }
    }

    // ── Power mode: circuit badges — "S{n}" over "{phase letter}{idx}" — one per circuit
    //   with panels. The S number counts socapex outputs that have panels, across all
    //   walls in order, and is left out when there is only one. ──
    if (!signalMode && powerWiring != null && panelW >= 12f) {
        // S-number offset: socapex outputs with panels in the walls before this group
        val thisGroupIds = groupWalls.map { it.id }.toSet()
        val allActive = allWalls.filter { !it.isEmpty }
        val seenGids = mutableSetOf<String>()
        var socasBefore = 0
        for (aw in allActive) {
            // Walls that share a processor group are counted once, keyed by the group ID or else
            // by the wall's own ID.
            val gid = aw.processorGroupID?.toString() ?: aw.id.toString()
            // The break assumes allWalls is in display order and that this group's walls come
            // after the walls already counted.
            if (aw.id in thisGroupIds) break
            if (gid in seenGids) continue
            seenGids.add(gid)
            socasBefore += aw.powerWiring?.distros?.sumOf { d ->
                d.socapexOutputs.count { soc -> soc.circuits.any { it.panelChain.isNotEmpty() } }
            } ?: 0
        }
        // Total socapex outputs with panels across all groups
        val seen = mutableSetOf<String>()
        val totalSocas = allActive.sumOf { aw ->
            val gid = aw.processorGroupID?.toString() ?: aw.id.toString()
            // Walls without power wiring add nothing. Their group ID is not marked as seen, so a
            // later wall in the same group can still count.
            if (gid in seen || aw.powerWiring == null) 0
            else { seen.add(gid); aw.powerWiring!!.distros.sumOf { d -> d.socapexOutputs.count { soc -> soc.circuits.any { it.panelChain.isNotEmpty() } } } }
        }
        // Running counter for this group's socapex outputs
        var socaGlobalIdx = socasBefore
        for (distro in powerWiring.distros) {
            for (soc in distro.socapexOutputs) {
                val socHasPanels = soc.circuits.any { it.panelChain.isNotEmpty() }
                soc.circuits.forEachIndexed { circIdx, circuit ->
                    if (circuit.panelChain.isEmpty()) return@forEachIndexed
                    val br = powerCircuitBadgeRadius(panelW)
                    // Y-cable: badge at the junction.
                    // Otherwise, or without a junction: badge at the first panel.
                        val anchor: Offset? = run {
                            val branches = circuit.yCableBranches
                            val junction = if (branches != null) {
                                yCableLayout(branches, groupWalls, panelW, offsetX, offsetY, viewFromRear, screenGapPx)?.junction
                            } else null
                            junction ?: circuit.panelChain.firstOrNull()?.let { coord ->
                                panelCenterXY(coord, groupWalls, panelW, offsetX, offsetY, viewFromRear, screenGapPx)
                            }
                        }
                        // A circuit with no junction and no located first panel is left without a
                        // badge.
                        if (anchor == null) return@forEachIndexed
                        val center = anchor
                        // The S line appears only when more than one socapex output has panels
                        // across all walls.
                        val circuitLine1: String? = if (totalSocas > 1) "S${socaGlobalIdx + 1}" else null
                        val circuitLine2 = "${circuit.phase.rawValue}${circIdx + 1}"
                        drawCircle(color = phaseColors[circuit.phase] ?: Color.Gray, radius = br, center = center)
                        // The font size scales with the badge radius, clamped to 5..10.
                        val fs = (br * 0.40f).coerceIn(5f, 10f)
                        val tStyle = TextStyle(color = Color.White, fontSize = fs.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                        if (circuitLine1 != null) {
                            val tl1 = textMeasurer.measure(circuitLine1, tStyle)
                            val tl2 = textMeasurer.measure(circuitLine2, tStyle)
                            val totalTextH = tl1.size.height + tl2.size.height
                            drawText(tl1, topLeft = Offset(center.x - tl1.size.width / 2f, center.y - totalTextH / 2f))
                            drawText(tl2, topLeft = Offset(center.x - tl2.size.width / 2f, center.y - totalTextH / 2f + tl1.size.height))
                        } else {
                            val tl = textMeasurer.measure(circuitLine2, tStyle)
                            drawText(tl, topLeft = Offset(center.x - tl.size.width / 2f, center.y - tl.size.height / 2f))
                        }
                    }
                // The counter only advances for outputs that have panels, matching how socasBefore
                // and totalSocas count.
                if (socHasPanels) socaGlobalIdx++
            }
        }
    }

    // ── Badge circles (signal mode only) ──
    // Badge radius is 40% of panelW, clamped to 4..32 px, then scaled per badge spot.
    if (signalMode && wiring != null) {
        // Draw order: A/C-section port badges are drawn last, so they sit on top
        // when two badges overlap.
        val sortedBadges = wiring.assignments.sortedWith(
            compareBy { a ->
                when (a.portID.xdSection) {
                    XDSection.A, XDSection.C -> 1  // drawn last → on top
                    else -> 0                      // drawn first → underneath
                }
            }
        )

        // Badge positions and scales, one spot per assignment.
        val maxBr = (panelW * 0.40f).coerceIn(4f, 32f)
        // portBadgeSpots returns one spot per assignment in the original order, which is why spots
        // are matched by index rather than by sorted order.
        val spotList = portBadgeSpots(
            wiring.assignments,
            { panelCenterPair(groupWalls, panelW, offsetX, offsetY, viewFromRear, screenGapPx, it) },
            { panelSizeOf(groupWalls, panelW, it) },
            maxBr,
        )
        // The spots are keyed by assignment, so the sorted loop finds each assignment's own spot.
        val spotOf = wiring.assignments.indices.associate { wiring.assignments[it] to spotList[it] }
        for (assignment in sortedBadges) {
            // Assignments with an empty chain get no badge.
            val firstPanel = assignment.panelChain.firstOrNull() ?: continue
            val sp = spotOf[assignment] ?: continue
            val center = Offset(sp.x, sp.y)
            // The wall holding the first panel, else the group's first wall.
            val contextWall = groupWalls.firstOrNull { it.id == firstPanel.wallID } ?: groupWalls.firstOrNull()
            val effectivePI = assignment.portID.processorIndex
            // Use the moved label, when there is one, for both the badge colour and its number.
            val movedLabel = assignment.panelChain.firstOrNull()?.wallID?.let { wid ->
                portLabelFor?.invoke(wid, assignment.portID)
            }
            val procNum = movedLabel?.procNumber
                ?: procNumberFor?.invoke(effectivePI)
                ?: (effectivePI + globalProcessorOffset + 1).toDouble()
            val renderedPortID = movedLabel?.portID ?: assignment.portID
            val badgeColor = interleaveLanes[renderedPortID]?.color  // shared-lane colour
                ?: wiringPortColor(renderedPortID, contextWall, procNum)
            val br = maxBr * sp.scale
            val isSelected = selectedPortID == assignment.portID
            // A selected badge is white with a coloured ring.
            drawCircle(
                color  = if (isSelected) Color.White else badgeColor,
                radius = br,
                center = center,
            )
            if (isSelected) {
                drawCircle(
                    color  = badgeColor,
                    radius = br,
                    center = center,
                    style  = Stroke(width = 2f),
                )
            }
            // The font is 52% of the badge radius, clamped to 4..12.
            val fontSize = (br * 0.52f).coerceIn(4f, 12f)
            val textColor = if (isSelected) badgeColor else Color.Black
            val tStyle = TextStyle(color = textColor, fontSize = fontSize.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            // "P{n}" on top, the port label below.
            val procLine = "P" + procNumLabel(procNum)
            // The wall's own port label when it has one, else the port's short label.
            val portLine = contextWall?.cvtPortLabel(renderedPortID.portNumber) ?: renderedPortID.shortLabel
            val tl1 = textMeasurer.measure(procLine, tStyle)
            val tl2 = textMeasurer.measure(portLine, tStyle)
            val totalTextH = tl1.size.height + tl2.size.height
            drawText(tl1, topLeft = Offset(center.x - tl1.size.width / 2f, center.y - totalTextH / 2f))
            drawText(tl2, topLeft = Offset(center.x - tl2.size.width / 2f, center.y - totalTextH / 2f + tl1.size.height))
        }
    }
}

// Geometry helpers that map panel grid coordinates to screen positions and back again,
// and the hit test that finds which panel lies under a point.
fun screenGapShift(wallIndex: Int, numWalls: Int, viewFromRear: Boolean, screenGapPx: Float): Float =
    when {
        // A zero or negative gap adds no shift at all, rather than pulling walls together.
        screenGapPx <= 0f -> 0f
        // From the rear, walls are gapped in reverse order, so the last wall gets no shift and the
        // first gets (numWalls - 1) gaps.
        viewFromRear      -> (numWalls - 1 - wallIndex) * screenGapPx
        else              -> wallIndex * screenGapPx
    }

fun panelSizeXY(coord: PanelCoord, groupWalls: List<ScreenWall>, panelW: Float): Pair<Float, Float>? {
    // Null when the coordinate names a wall that is not in this group.
    val wall = groupWalls.find { it.id == coord.wallID } ?: return null
    val wpw = panelW * wiringColUnits(wall, wiringRefPx(groupWalls))
    return wpw to wiringRowH(wall, coord.row, coord.col, wpw)
}

fun panelCenterXY(
    coord:       PanelCoord,
    groupWalls:  List<ScreenWall>,
    panelW:      Float,
    offsetX:     Float,
    offsetY:     Float,
    viewFromRear: Boolean,
    screenGapPx: Float = 0f
): Offset? {
    val totalCols       = groupWalls.sumOf { it.widthPanels }
    val useEditorCoords = wiringUseEditorCoords(groupWalls)
    val totalWidthCols  = wiringContentW(groupWalls)
    val refPx           = wiringRefPx(groupWalls)
    var colOff = 0
    groupWalls.forEachIndexed { wi, w ->
        if (w.id == coord.wallID) {
            val cu  = wiringColUnits(w, refPx); val wpw = panelW * cu
            val cx = if (useEditorCoords) {
                val c = w.editorPanelColF.toFloat() * cu + coord.col * cu
                // Rear view mirrors horizontally; subtracting cu as well as c keeps the panel's
                // left edge, not its right, at the mirrored position.
                val displayC = if (viewFromRear) totalWidthCols - cu - c else c
                offsetX + displayC * panelW + wpw / 2f
            } else {
                // col units: width = panelW * cu, prefix = sum of the col units of the earlier walls
                val before = groupWalls.take(wi).sumOf { (it.widthPanels * wiringColUnits(it, refPx)).toDouble() }.toFloat()
                val totalU = groupWalls.sumOf { (it.widthPanels * wiringColUnits(it, refPx)).toDouble() }.toFloat()
                val u = before + coord.col * cu
                // Same mirror in col units. Example: totalU 10, cu 1, u 0 gives displayU 9, so the
                // first column lands last.
                val displayU = if (viewFromRear) totalU - cu - u else u
                offsetX + displayU * panelW + wpw / 2f + screenGapShift(wi, groupWalls.size, viewFromRear, screenGapPx)
            }
            // Editor layout offsets each wall vertically by its row position, scaled by panel
            // height (width times aspect).
            val yTop = if (useEditorCoords) offsetY + w.editorPanelRowF.toFloat() * (panelW * w.panelAspect.toFloat() * cu) else offsetY
            return Offset(
                cx,
                yTop + (wiringRowY(w, coord.row, coord.col, wpw) + wiringRowH(w, coord.row, coord.col, wpw) / 2f)
            )
        }
        colOff += w.widthPanels
    }
    // Reached only when no wall in the group matches coord.wallID.
    return null
}

fun findPanelAt(
    pos:         Offset,
    groupWalls:  List<ScreenWall>,
    panelW:      Float,
    offsetX:     Float,
    offsetY:     Float,
    viewFromRear: Boolean,
    screenGapPx: Float = 0f
): PanelCoord? {
    val totalCols       = groupWalls.sumOf { it.widthPanels }
    val numWalls        = groupWalls.size
    val useEditorCoords = wiringUseEditorCoords(groupWalls)
    val totalWidthCols  = wiringContentW(groupWalls)
    val refPx           = wiringRefPx(groupWalls)
    var colOff = 0
    groupWalls.forEachIndexed { wi, w ->
        val cu  = wiringColUnits(w, refPx); val wpw = panelW * cu
        val yTop = if (useEditorCoords) offsetY + w.editorPanelRowF.toFloat() * (panelW * w.panelAspect.toFloat() * cu) else offsetY
        for (col in 0 until w.widthPanels) {
            val x = if (useEditorCoords) {
                val c = w.editorPanelColF.toFloat() * cu + col * cu
                val displayC = if (viewFromRear) totalWidthCols - cu - c else c
                offsetX + displayC * panelW
            } else {
                val before = groupWalls.take(wi).sumOf { (it.widthPanels * wiringColUnits(it, refPx)).toDouble() }.toFloat()
                val totalU = groupWalls.sumOf { (it.widthPanels * wiringColUnits(it, refPx)).toDouble() }.toFloat()
                val u = before + col * cu
                val displayU = if (viewFromRear) totalU - cu - u else u
                offsetX + displayU * panelW + screenGapShift(wi, numWalls, viewFromRear, screenGapPx)
            }
            // Half-open span: a point exactly on the right edge belongs to the next column, so
            // neighbouring panels never both claim it.
            if (pos.x < x || pos.x >= x + wpw) continue
            // Walk visual rows to find which one contains pos.y
            var rowY = yTop
            // Rows are walked per column because row heights can differ by column.
            for (vRow in 0 until w.visualRowCount(col)) {
                val rh = wiringRowH(w, vRow, col, wpw)
                if (pos.y >= rowY && pos.y < rowY + rh)
                    // A disabled tile still stops the search and yields null, so a click on it
                    // never falls through to another panel.
                    return if (w.isTileDisabled(col, vRow)) null else PanelCoord(col, vRow, w.id)
                rowY += rh
            }
        }
        colOff += w.widthPanels
    }
    return null
}

// Column units of one panel of [w] (see [wiringColUnits]).
private fun wiringGridColUnits(refPx: Float, w: ScreenWall): Float = wiringColUnits(w, refPx)

// Drawn width of one panel of [w].
private fun wiringGridWallPanelW(panelW: Float, refPx: Float, w: ScreenWall): Float = panelW * wiringGridColUnits(refPx, w)

// Top of [w]'s grid: editor layout offsets each wall by its row position, as in [panelCenterXY].
private fun wiringGridWallYTop(useEditorCoords: Boolean, offsetY: Float, panelW: Float, refPx: Float, w: ScreenWall): Float =
    if (useEditorCoords) offsetY + w.editorPanelRowF.toFloat() * (panelW * w.panelAspect.toFloat() * wiringGridColUnits(refPx, w)) else offsetY

// Drawn panel width of the wall that owns [globalCol], clamped like [wiringGridGlobalX].
private fun wiringGridGlobalPanelW(groupWalls: List<ScreenWall>, colWall: IntArray, totalCols: Int, panelW: Float, refPx: Float, globalCol: Int): Float =
    wiringGridWallPanelW(panelW, refPx, groupWalls[colWall[globalCol.coerceIn(0, totalCols - 1)]])

// Editor column of wall [wi]'s first panel, in column units.
private fun wallColBase(groupWalls: List<ScreenWall>, refPx: Float, wi: Int): Float =
    groupWalls[wi].editorPanelColF.toFloat() * wiringGridColUnits(refPx, groupWalls[wi])

private fun wiringGridGlobalX(colWall: IntArray, totalCols: Int, useEditorCoords: Boolean,
    groupWalls: List<ScreenWall>, colOffStart: IntArray, viewFromRear: Boolean,
    totalWidthCols: Float, offsetX: Float, panelW: Float, unitStart: FloatArray, unitTotal: Float,
    numWalls: Int, screenGapPx: Float, refPx: Float, globalCol: Int): Float {
    // Clamping means any column outside 0 until totalCols still resolves to the first or last wall
    // instead of throwing.
    val wi = colWall[globalCol.coerceIn(0, totalCols - 1)]
    return if (useEditorCoords) {
        val w = groupWalls[wi]
        val c = wallColBase(groupWalls, refPx, wi) + (globalCol - colOffStart[wi]) * wiringGridColUnits(refPx, w)
        // In the rear view the position is mirrored across the total width. The wall's own column
        // width is subtracted so the mirrored value is still the panel's left edge.
        offsetX + (if (viewFromRear) totalWidthCols - wiringGridColUnits(refPx, w) - c else c) * panelW  // rear view: mirrored
    } else {
        val w = groupWalls[wi]
        val u = unitStart[wi] + (globalCol - colOffStart[wi]) * wiringGridColUnits(refPx, w)
        // The gap shift is added after mirroring, because screenGapShift handles rear ordering
        // itself through viewFromRear.
        offsetX + (if (viewFromRear) unitTotal - wiringGridColUnits(refPx, w) - u else u) * panelW + screenGapShift(wi, numWalls, viewFromRear, screenGapPx)
    }
}

private fun Sequence<PowerDistro>.socapexOutputsOf(): Sequence<SocapexOutput> = flatMap { it.socapexOutputs.asSequence() }
private fun Sequence<SocapexOutput>.circuitsOf(): Sequence<True1Circuit>      = flatMap { it.circuits.asSequence() }

/** Vertical center of a circuit's Y-cable junction, or null when it has no Y-cable layout. */
private fun yCableJunctionY(
    groupWalls: List<ScreenWall>, panelW: Float,
    offsetX: Float, offsetY: Float, viewFromRear: Boolean, screenGapPx: Float,
    c: True1Circuit
): Float? {
    if (c.yCableBranches == null) return null
    // A circuit with branches but no panel chain also gets no junction.
    val branches = c.yCableBranches.orEmpty().takeIf { c.panelChain.isNotEmpty() } ?: return null
    return yCableLayout(branches, groupWalls, panelW, offsetX, offsetY, viewFromRear, screenGapPx)?.junction?.y
}

/**
 * Lifts the name so it sits textH plus 6 above the badge top, but never below defaultY. For
 * example, a badge top of 40 with textH 12 gives min(defaultY, 22).
 */
private fun wiringGridNameLabelY(circuitBadgeTop: Float?, defaultY: Float, textH: Int): Float =
    circuitBadgeTop?.let { minOf(defaultY, it - textH - 6f) } ?: defaultY

// Tallest column of the wall, summing its visual row heights.
private fun wiringGridWallTotalH(panelW: Float, refPx: Float, w: ScreenWall): Float {
    var maxH = 0f
    for (col in 0 until w.widthPanels) {
        var h = 0f
        for (vRow in 0 until w.visualRowCount(col)) {
            // Each column of the wall may have its own visual row count, so every column is summed
            // and the tallest one is kept.
            h += wiringRowH(w, vRow, col, wiringGridWallPanelW(panelW, refPx, w))
        }
        maxH = max(maxH, h)
    }
    return maxH
}

private fun panelCenterPair(groupWalls: List<ScreenWall>, panelW: Float, offsetX: Float, offsetY: Float, viewFromRear: Boolean, screenGapPx: Float, c: PanelCoord): Pair<Float, Float>? = panelCenterXY(c, groupWalls, panelW, offsetX, offsetY, viewFromRear, screenGapPx)?.let { Pair(it.x, it.y) }

private fun panelSizeOf(groupWalls: List<ScreenWall>, panelW: Float, c: PanelCoord): Pair<Float, Float>? = panelSizeXY(c, groupWalls, panelW)

/**
 * Start of a branch (its first panel center) and the unit direction pointing away from its second panel.
 * Returns null when no panel of the branch has a center.
 */
private fun yCableStartAndDir(groupWalls: List<ScreenWall>, panelW: Float, offsetX: Float, offsetY: Float, viewFromRear: Boolean, screenGapPx: Float,
    branch: List<PanelCoord>): Pair<Offset, Offset>? {
    val pts = branch.mapNotNull { panelCenterXY(it, groupWalls, panelW, offsetX, offsetY, viewFromRear, screenGapPx) }
    if (pts.isEmpty()) return null
    val start = pts.first()
    val dir = if (pts.size >= 2) {
        val dx = start.x - pts[1].x; val dy = start.y - pts[1].y
        val len = sqrt(dx * dx + dy * dy)
        // Coincident first and second centers would divide by zero, so the direction falls back to
        // upward.
        if (len > 0.001f) Offset(dx / len, dy / len) else Offset(0f, -1f)
    } else Offset(0f, -1f)   // single-panel branch: default to upward
    return Pair(start, dir)
}

/**
 * Joins a Y-cable's branches at a junction 0.6 panel widths out from their average start, along
 * their average outward direction. Null when fewer than two branches have a start.
 */
fun yCableLayout(
    branches: List<List<PanelCoord>>, groupWalls: List<ScreenWall>, panelW: Float,
    offsetX: Float, offsetY: Float, viewFromRear: Boolean, screenGapPx: Float,
): YCableLayout? {
    val infos = branches.mapNotNull { yCableStartAndDir(groupWalls, panelW, offsetX, offsetY, viewFromRear, screenGapPx, it) }
    if (infos.size < 2) return null
    val n = infos.size.toFloat()
    val avgStart = infos.fold(Offset.Zero) { acc, i -> acc + i.first } / n
    val avgDir = infos.fold(Offset.Zero) { acc, i -> acc + i.second } / n
    return YCableLayout(infos.map { it.first }, avgStart + avgDir * (panelW * 0.6f))
}

private fun portLabelFor(movedPorts: Map<String, ProcPortLabel>, wallID: UUID, portID: XDPortID): ProcPortLabel? = movedPorts[portLabelKey(wallID, portID)]

private fun drawWiringCanvas(groupWalls: List<ScreenWall>,
    wiring: SignalWiringData, powerWiring: PowerWiringData?,
    signalMode: Boolean, panelW: Float,
    offsetX: Float, offsetY: Float, viewFromRear: Boolean, textMeasurer: TextMeasurer,
    primary: ScreenWall, allWalls: List<ScreenWall>, procOffset: Int, procNumberFor: ((Int) -> Double)?,
    movedPorts: Map<String, ProcPortLabel>,
    drawScope: DrawScope
) = drawScope.drawWiringGrid(
    groupWalls, wiring, powerWiring,
    signalMode, null, null, panelW, offsetX, offsetY, viewFromRear, textMeasurer,
    primary, allWalls, procOffset, screenGapPx = 0f, procNumberFor = procNumberFor,
    portLabelFor = if (movedPorts.isEmpty()) null else { wallID, portID -> portLabelFor(movedPorts, wallID, portID) },
    cameraStyle = false,
)

// ── WiringCanvasContent ───────────────────────────────────────────────────────

@Composable
private fun wiringCanvasContent(totalCols: Int, contentH: Float, groupWalls: List<ScreenWall>, contentW: Float,
    wiring: SignalWiringData, powerWiring: PowerWiringData?, signalMode: Boolean, viewFromRear: Boolean,
    textMeasurer: TextMeasurer, primary: ScreenWall, allWalls: List<ScreenWall>, procOffset: Int,
    procNumberFor: ((Int) -> Double)?, movedPorts: Map<String, ProcPortLabel>,
    onTap: ((PanelCoord) -> Unit)?,
    boxScope: BoxWithConstraintsScope) {
    val screenW = boxScope.constraints.maxWidth.toFloat()
    val screenH = boxScope.constraints.maxHeight.toFloat()
    // Nothing can be sized without columns, content height or a laid-out box; returning early also
    // keeps the divisions by contentW and contentH below away from zero.
    if (totalCols == 0 || contentH <= 0f || screenW <= 0f || screenH <= 0f) return
    val margin = 24f
    // Wall names are drawn only when the group holds more than one wall, so a single wall reserves
    // no space for them.
    val nameReserveEst = if (groupWalls.size > 1) WIRING_NAME_LABEL_RESERVE_PX else 0f
    // First pass: a provisional panel width, needed because the Y-cable badge headroom itself
    // depends on the panel size.
    val pwMax = minOf(
        (screenW - margin) / contentW,
        (screenH - margin - nameReserveEst) / contentH
    ).coerceAtLeast(2f)
    val mainsHeadEst = yCableBadgeHeadroom(powerWiring, signalMode, pwMax, primary.panelAspect.toFloat())
    // Wall names and Y-cable badges stack above the grid when both are present.
    val mainsHeadroom = if (nameReserveEst > 0f && mainsHeadEst > 0f) {
        mainsHeadEst + nameReserveEst
    } else {
        maxOf(nameReserveEst, mainsHeadEst)
    }
    // Second pass: the final panel width with the real headroom subtracted. The floor of 2 keeps
    // panels visible on tiny screens, even if the grid then overflows.
    val panelW = minOf(
        ((screenW - margin) / contentW),
        (screenH - margin - mainsHeadroom) / contentH
    ).coerceAtLeast(2f)
    val canvasW = contentW * panelW; val canvasH = contentH * panelW
    val offsetX = (screenW - canvasW) / 2f
    // Centers the grid in the space left below the headroom rather than in the whole screen, so
    // the badges and names always fit above it.
    val offsetY = mainsHeadroom + (screenH - mainsHeadroom - canvasH) / 2f
    // A tap is hit-tested with the same panel size and offsets the grid is drawn with.
    val tapModifier = if (onTap == null) Modifier else Modifier.pointerInput(groupWalls, panelW, offsetX, offsetY, viewFromRear, onTap) {
        detectTapGestures { pos -> findPanelAt(pos, groupWalls, panelW, offsetX, offsetY, viewFromRear)?.let(onTap) }
    }
    Canvas(Modifier.fillMaxSize().then(tapModifier)) {
        drawWiringCanvas(groupWalls, wiring,
            powerWiring, signalMode, panelW,
            offsetX, offsetY, viewFromRear,
            textMeasurer, primary, allWalls, procOffset,
            procNumberFor, movedPorts,
            this)
    }
}

/**
 * The wiring diagram of [wall]'s group (the non-empty walls of its processor group), signal or
 * power, seen from the front or the rear. [onPanelTap] gets the panel under a tap; with
 * [captureLayer] the drawing is also recorded into that layer, which saveWiringDiagram saves as an image.
 */
@Composable
fun WiringDiagram(
    wall: ScreenWall,
    allWalls: List<ScreenWall>,
    processorConfigs: List<ProcessorConfig>,
    modifier: Modifier = Modifier,
    signalMode: Boolean = true,
    viewFromRear: Boolean = false,
    onPanelTap: ((PanelCoord) -> Unit)? = null,
    captureLayer: GraphicsLayer? = null,
) {
    val groupWalls = remember(wall, allWalls) {
        wall.processorGroupID?.let { gid -> allWalls.filter { it.processorGroupID == gid && !it.isEmpty } }
            ?.ifEmpty { null } ?: listOf(wall)
    }
    // The group's first wall holds the routed wiring.
    val primary = groupWalls.first()
    val procOffset = remember(primary.id, allWalls) { globalProcessorOffset(primary, allWalls) }
    val procNumberFor = remember(primary.id, allWalls, processorConfigs) {
        if (processorConfigs.isEmpty()) null else processingProcNumberFor(primary, allWalls, processorConfigs)
    }
    val movedPorts = remember(allWalls, processorConfigs) {
        if (processorConfigs.isEmpty()) emptyMap() else handAssignedPortLabels(allWalls, processorConfigs)
    }
    val textMeasurer = rememberTextMeasurer()
    val capture = if (captureLayer == null) Modifier else Modifier.drawWithContent {
        captureLayer.record { this@drawWithContent.drawContent() }
        drawLayer(captureLayer)
    }
    BoxWithConstraints(modifier.then(capture).background(Color.Black)) {
        wiringCanvasContent(groupWalls.sumOf { it.widthPanels }, wiringContentH(groupWalls), groupWalls,
            wiringContentW(groupWalls), primary.signalWiring ?: SignalWiringData(), primary.powerWiring,
            signalMode, viewFromRear, textMeasurer, primary, allWalls, procOffset,
            procNumberFor, movedPorts, onPanelTap, this)
    }
}

