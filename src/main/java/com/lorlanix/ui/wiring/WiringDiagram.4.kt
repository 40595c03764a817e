package com.lorlanix.ui.wiring

import androidx.compose.ui.geometry.Offset
import com.lorlanix.models.PanelCoord
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.isTileDisabled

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
