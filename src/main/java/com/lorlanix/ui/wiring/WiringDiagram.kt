package com.lorlanix.ui.wiring

import androidx.compose.ui.graphics.Color
import com.lorlanix.models.PanelCoord
import com.lorlanix.models.PowerPhase
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.SignalWiringData
import com.lorlanix.models.UllCabling
import com.lorlanix.models.XDPortID
import com.lorlanix.models.XDSection
import kotlin.math.floor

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

/** Hue slots for processor-coloured ports. */
private val processorHues = listOf(
  0.08f, 0.60f, 0.33f, 0.88f, 0.50f, 0.15f, 0.75f, 0.00f,
)

/** Four shade layouts of four values each. */
private val layoutShades = listOf(
  floatArrayOf(0.50f, 0.78f, 0.62f, 0.56f),
  floatArrayOf(0.30f, 0.92f, 0.45f, 0.72f),
  floatArrayOf(0.75f, 0.62f, 0.85f, 0.42f),
  floatArrayOf(0.22f, 0.68f, 0.35f, 0.48f),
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
