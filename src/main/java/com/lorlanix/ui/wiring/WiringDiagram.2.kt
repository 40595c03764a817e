package com.lorlanix.ui.wiring

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.lorlanix.models.PowerWiringData
import com.lorlanix.models.ProcUnitScreen
import com.lorlanix.models.ProcessorConfig
import com.lorlanix.models.ProcessorUnit
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.XDSection
import com.lorlanix.models.processorGroupKey
import java.util.EnumMap
import java.util.UUID

// XD section → line colour (all XD section types use the same colour)
private val sectionHues = EnumMap<XDSection, Float>(XDSection::class.java).apply {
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
fun ProcessorUnit.layoutPalette(sc: ProcUnitScreen): Pair<Int, Int> {
    val num = number.toDouble()
    // distinct() keeps several screens on the same wall from consuming separate shade indexes.
    val members = screens.filter { !it.isGhost }.map { it.wallID }.distinct()
    // A wall not among the non-ghost screens gets index -1, which is clamped to shade 0 rather
    // than wrapping to the last shade.
    return processorLayoutPalette(num, members.indexOf(sc.wallID).coerceAtLeast(0))
}

/** Line colour for an XD section. */
fun sectionLineColor(section: XDSection): Color =
    Color.hsv(hue = (sectionHues[section] ?: 0.5f) * 360f, saturation = 0.95f, value = 0.65f)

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
        processingProcNumberForLambda2(
            backupOwnNumber, groupSize, procOffset,
            groupKey, configs, given,
        )
    }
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
