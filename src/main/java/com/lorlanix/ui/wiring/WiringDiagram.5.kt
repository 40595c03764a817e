package com.lorlanix.ui.wiring

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import com.lorlanix.models.PanelCoord
import com.lorlanix.models.PowerDistro
import com.lorlanix.models.PowerWiringData
import com.lorlanix.models.ProcPortLabel
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.SignalWiringData
import com.lorlanix.models.SocapexOutput
import com.lorlanix.models.True1Circuit
import com.lorlanix.models.XDPortID
import com.lorlanix.models.portLabelKey
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.sqrt

private fun globalX(colWall: IntArray, totalCols: Int, useEditorCoords: Boolean,
    groupWalls: List<ScreenWall>, colOffStart: IntArray, viewFromRear: Boolean,
    totalWidthCols: Float, offsetX: Float, panelW: Float, unitStart: FloatArray, unitTotal: Ref.FloatRef,
    numWalls: Int, screenGapPx: Float, refPx: Float, globalCol: Int): Float {
    // Clamping means any column outside 0 until totalCols still resolves to the first or last wall
    // instead of throwing.
    val wi = colWall[globalCol.coerceIn(0, totalCols - 1)]
    return if (useEditorCoords) {
        val w = groupWalls[wi]
        val c = wallColBase(groupWalls, refPx, wi) + (globalCol - colOffStart[wi]) * colUnits(refPx, w)
        // In the rear view the position is mirrored across the total width. The wall's own column
        // width is subtracted so the mirrored value is still the panel's left edge.
        offsetX + (if (viewFromRear) totalWidthCols - colUnits(refPx, w) - c else c) * panelW  // rear view: mirrored
    } else {
        val w = groupWalls[wi]
        val u = unitStart[wi] + (globalCol - colOffStart[wi]) * colUnits(refPx, w)
        // The gap shift is added after mirroring, because screenGapShift handles rear ordering
        // itself through viewFromRear.
        offsetX + (if (viewFromRear) unitTotal.element - colUnits(refPx, w) - u else u) * panelW + screenGapShift(wi, numWalls, viewFromRear, screenGapPx)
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
private fun nameLabelY(circuitBadgeTop: Float?, defaultY: Float, textH: Float): Float =
    circuitBadgeTop?.let { minOf(defaultY, it - textH - 6f) } ?: defaultY

// Tallest column of the wall, summing its visual row heights.
private fun wallTotalH(panelW: Float, refPx: Float, w: ScreenWall): Float {
    var maxH = 0f
    for (col in 0 until w.widthPanels) {
        var h = 0f
        for (vRow in 0 until w.visualRowCount(col)) {
            // Each column of the wall may have its own visual row count, so every column is summed
            // and the tallest one is kept.
            h += wiringRowH(w, vRow, col, wallPanelW(panelW, refPx, w))
        }
        maxH = max(maxH, h)
    }
    return maxH
}

private fun panelCenterPair(groupWalls: List<ScreenWall>, panelW: Float, offsetX: Float, offsetY: Float, viewFromRear: Boolean, screenGapPx: Float, c: PanelCoord): Pair<Float, Float>? = panelCenterXY(c, groupWalls, panelW, offsetX, offsetY, viewFromRear, screenGapPx)?.let { Pair(it.x, it.y) }

private fun panelSizeOf(groupWalls: List<ScreenWall>, panelW: Float, c: PanelCoord): Pair<Float, Float> = panelSizeXY(c, groupWalls, panelW)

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

private fun portLabelFor(movedPorts: Map<String, ProcPortLabel>, wallID: UUID, portID: XDPortID): ProcPortLabel? = movedPorts[portLabelKey(wallID, portID)]

private fun drawWiringCanvas(groupWalls: List<ScreenWall>,
    wiring: SignalWiringData, powerWiring: PowerWiringData?,
    signalMode: Boolean, panelW: Float,
    offsetX: Float, offsetY: Float, viewFromRear: Boolean, textMeasurer: TextMeasurer,
    primary: ScreenWall, allWalls: List<ScreenWall>, procOffset: Int, procNumberFor: (UUID) -> Int,
    movedPorts: Map<String, ProcPortLabel>,
    drawScope: DrawScope
) = drawScope.drawWiringGrid(
    groupWalls, wiring, powerWiring,
    signalMode, null, null, panelW, offsetX, offsetY, viewFromRear, textMeasurer,
    primary, allWalls, procOffset, procNumberFor = procNumberFor,
    portLabelFor = if (movedPorts.isEmpty()) null else { wallID, portID -> portLabelFor(movedPorts, wallID, portID) }
)

// ── WiringCanvasContent ───────────────────────────────────────────────────────

@Composable
private fun wiringCanvasContent(totalCols: Int, contentH: Float, groupWalls: List<ScreenWall>, contentW: Float,
    wiring: SignalWiringData, powerWiring: PowerWiringData?, signalMode: Boolean, viewFromRear: Boolean,
    textMeasurer: TextMeasurer, primary: ScreenWall, allWalls: List<ScreenWall>, procOffset: Int,
    procNumberFor: (UUID) -> Int, movedPorts: Map<String, ProcPortLabel>,
    boxScope: BoxWithConstraintsScope) {
    val screenW = boxScope.constraints.maxWidth.toFloat()
    val screenH = boxScope.constraints.maxHeight.toFloat()
    // Nothing can be sized without columns, content height or a laid-out box; returning early also
    // keeps the divisions by contentW and contentH below away from zero.
    if (totalCols == 0 || contentH <= 0f || screenW <= 0f || screenH <= 0f) return
    val margin = 24f
    // Wall names are drawn only when the group holds more than one wall, so a single wall reserves
    // no space for them.
    val nameReserveEst = if (groupWalls.size > 1) 26f else 0f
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
    Canvas(Modifier.fillMaxSize()) {
        drawWiringCanvas(groupWalls, wiring,
            powerWiring, signalMode, panelW,
            offsetX, offsetY, viewFromRear,
            textMeasurer, primary, allWalls, procOffset,
            procNumberFor, movedPorts,
            this)
    }
}
