/*
 * Formatting and layout helpers for screen walls. Double extensions turn values into fixed-decimal
 * strings. aspectRatioLabel reduces a pixel size to a ratio. List<ScreenWall> extensions skip
 * empty walls and take the furthest right or bottom edge in pixels, metres or feet, with the
 * canvas-remap variants following each wall's split mode. panelNumberLabel builds a panel's label
 * from PanelNumbering.style, the wall's disabled tiles and the group's unified mode.
 */
package com.lorlanix.models

import kotlin.math.ceil

/**
 * Scales by 10^decimals as a Long and splits the rounded value into whole and padded fractional
 * parts, with the sign kept apart, e.g. -1.5 with 1 decimal gives -15, so "-1.5".
 */
fun Double.toFixed(decimals: Int): String {
    var factor = 1L
    for (i in 0 until decimals) factor *= 10L
    val scaled = kotlin.math.round(this * factor).toLong()
    val sign = if (scaled < 0) "-" else ""
    val abs = kotlin.math.abs(scaled)
    if (decimals == 0) return sign + abs.toString()
    return sign + (abs / factor).toString() + "." + (abs % factor).toString().padStart(decimals, '0')
}

val Double.rounded1: String get() = run {
    // Uses the file's half-away-from-zero roundToInt, e.g. 2.96 gives 30 and then 3.0, so the
    // result is "3".
    val v = (this * 10).roundToInt() / 10.0
    if (v % 1.0 == 0.0) v.toInt().toString() else v.toFixed(1)
}
/**
 * Rounds up at the given decimal place, e.g. 1.231 with 2 places gives ceil(123.1) = 124, so 1.24.
 */
fun Double.ceiledTo(places: Int): Double {
    val f = Math.pow(10.0, places.toDouble())
    return Math.ceil(this * f) / f
}

val Double.clean: String get() =
    if (this % 1.0 == 0.0) toInt().toString() else toFixed(1)

/** Rounds half away from zero. */
private fun Double.roundToInt(): Int =
    if (this >= 0.0) (this + 0.5).toInt() else (this - 0.5).toInt()

fun aspectRatioLabel(widthPx: Int, heightPx: Int): String =
    if (widthPx <= 0 || heightPx <= 0) {
        "-"
    } else {
        var a = widthPx
        var b = heightPx
        // Euclid's algorithm: a ends as the greatest common divisor of width and height.
        while (b != 0) {
            val t = b
            b = a % b
            a = t
        }
        val g = if (a == 0) 1 else a
        val rw = widthPx / g
        val rh = heightPx / g
        // 1920x1080 has divisor 120 and gives "16:9"; 1000x999 reduces only to 1000:999, which is
        // past 64, so it gives "1.00:1".
        if (rw <= 64 && rh <= 64) "$rw:$rh"
        else "${(widthPx.toDouble() / heightPx).toFixed(2)}:1"
    }

/**
 * True when any non-empty wall has a canvas Y, a split column, or a row or column split.
 */
val List<ScreenWall>.hasCanvasRemap get() =
    any { !it.isEmpty && (it.groupCanvasY != 0 || it.canvasSplitCol != null ||
        it.canvasSplitRows > 1 || it.canvasSplitCols > 1) }

/**
 * Furthest right pixel edge of non-empty walls, or 0 when there are none.
 */
val List<ScreenWall>.boundingPixelWidth get() =
    filter { !it.isEmpty }.maxOfOrNull { it.groupPanelCol + it.pixelWidth } ?: 0

val List<ScreenWall>.boundingPixelHeight get() =
    filter { !it.isEmpty }.maxOfOrNull { it.groupPanelRow + it.pixelHeight } ?: 0

/** Full pixel extent of all walls' *placed* position — accounts for splits, spacing, and shifts. */
val List<ScreenWall>.canvasRemapPixelWidth get() = filter { !it.isEmpty }.fold(0) { acc, w ->
    val baseX = w.groupPanelCol + w.canvasRemapShiftX
    // A split column only counts strictly inside the wall; piece two starts at canvasSplitOffsetX
    // with the remaining columns, e.g. 10 panels split at 4, 100 px each, offset 500: p1 =
    // baseX+400, p2 = 1100.
    if (w.canvasSplitCol != null && w.canvasSplitCol!! > 0 && w.canvasSplitCol!! < w.widthPanels) {
        val p1 = baseX + w.canvasSplitCol!! * w.pixelsWide
        val p2 = w.canvasSplitOffsetX + (w.widthPanels - w.canvasSplitCol!!) * w.pixelsWide
        maxOf(acc, p1, p2)
    } else if (w.canvasSplitRows > 1) {
        // Rows mode: wall extends right by one row's worth of panels
        val colsPerRow = ceil(w.widthPanels.toDouble() / w.canvasSplitRows).toInt()
        maxOf(acc, baseX + colsPerRow * w.pixelsWide)
    } else if (w.canvasSplitCols > 1) {
        // Cols mode: pieces side by side, separated by the column spacing
        val totalW = w.pixelWidth * w.canvasSplitCols + w.canvasColSpacingX * maxOf(0, w.canvasSplitCols - 1)
        maxOf(acc, baseX + totalW)
    } else {
        maxOf(acc, baseX + w.pixelWidth)
    }
}

/** Full pixel extent of all walls' *placed* Y position — accounts for splits and spacing. */
val List<ScreenWall>.canvasRemapPixelHeight get() = filter { !it.isEmpty }.fold(0) { acc, w ->
    when {
        w.canvasSplitCol != null && w.canvasSplitCol!! > 0 && w.canvasSplitCol!! < w.widthPanels -> {
            // Split at a column: each piece ends at its own Y plus the wall height
            val bottom1 = (if (w.groupCanvasY != 0) w.groupCanvasY else w.groupPanelRow) + w.pixelHeight
            val bottom2 = w.canvasSplitOffsetY + w.pixelHeight
            maxOf(acc, bottom1, bottom2)
        }
        w.canvasSplitRows > 1 -> {
            val baseY = if (w.groupCanvasY != 0) w.groupCanvasY else w.groupPanelRow
            // Rows mode: wall extends down by all rows' worth of pixels + gaps
            val totalH = w.pixelHeight * w.canvasSplitRows + w.canvasRowSpacingY * maxOf(0, w.canvasSplitRows - 1)
            maxOf(acc, baseY + totalH)
        }
        w.canvasSplitCols > 1 -> {
            val effectiveY = if (w.groupCanvasY != 0) w.groupCanvasY else w.groupPanelRow
            // Cols mode: height of the tallest piece; rows are divided evenly and the last piece
            // takes the remainder
            val rps = maxOf(1, w.heightRows / maxOf(1, w.canvasSplitCols))
            val tallest = maxOf(rps, w.heightRows - (w.canvasSplitCols - 1) * rps)
            maxOf(acc, effectiveY + tallest * w.pixelsTall)
        }
        else -> {
            // Crop-to-row: effective Y = groupCanvasY when set, groupPanelRow otherwise
            val effectiveY = if (w.groupCanvasY != 0) w.groupCanvasY else w.groupPanelRow
            maxOf(acc, effectiveY + w.pixelHeight)
        }
    }
}

/**
 * Turns the pixel right edge into panels, then into metres via the panel width.
 */
val List<ScreenWall>.boundingWidthM get() =
    filter { !it.isEmpty }.maxOfOrNull { (it.groupPanelCol + it.pixelWidth).toDouble() / it.pixelsWide * it.panelWidthM } ?: 0.0

/**
 * Adds the wall's row offset, in panels, to its panel height and scales by the panel height in
 * metres.
 */
val List<ScreenWall>.boundingHeightM get() =
    filter { !it.isEmpty }.maxOfOrNull { (it.groupPanelRow.toDouble() / it.pixelsTall + it.heightPanels) * it.panelHeightM } ?: 0.0

val List<ScreenWall>.boundingWidthFt get() =
    filter { !it.isEmpty }.maxOfOrNull { (it.groupPanelCol + it.pixelWidth).toDouble() / it.pixelsWide * it.panelWidthFt } ?: 0.0

val List<ScreenWall>.boundingHeightFt get() =
    filter { !it.isEmpty }.maxOfOrNull { (it.groupPanelRow.toDouble() / it.pixelsTall + it.heightPanels) * it.panelHeightFt } ?: 0.0

fun panelNumberLabel(
    wall: ScreenWall,
    visualRow: Int,
    col: Int,
    groupWalls: List<ScreenWall> = emptyList(),
    labelRowOffset: Int = 0,
    labelColOffset: Int = 0
): String {
    val numbering = PanelNumbering.style
    // Tile-number styles skip grid labels, and a tile number of 0 gives an empty label.
    if (numbering.isTileNumber) {
        val n = wall.tileNumber(visualRow, col, numbering == PanelNumberStyle.TILE_BY_COLUMN)
        return if (n == 0) "" else n.toString()
    }
    if (wall.activeDisabledTiles.isNotEmpty() || wall.singleHalfTileCount > 0) {
        if (wall.isTileDisabled(col, visualRow)) return ""
        // Number by position among the live tiles, on a copy without disabled tiles.
        if (labelRowOffset == 0 && labelColOffset == 0) {
            val (r, c) = wall.liveNumbering(visualRow, col)
            return panelNumberLabel(
                wall.copy(disabledTiles = emptySet(), halfTiles = emptySet()),
                r, c, groupWalls
            )
        }
    }
    val members = groupWalls.filter { !it.isEmpty }
    val unified = members.size > 1 && members.first().groupUnifiedMode
    val style = PanelNumbering.style

    // Without a unified group, the label is the 1-based row and column plus the given offsets.
    if (!unified) {
        val r = labelRowOffset + visualRow + 1
        val c = labelColOffset + col + 1
        return style.format(r, c)
    }

    val refW = maxOf(1, members.first().pixelsWide)
    val refH = maxOf(1, members.first().pixelsTall)
    val minCol = members.minOf { it.groupPanelCol }
    val minRow = members.minOf { it.groupPanelRow }
    // Converts the pixel gap from the group's leftmost wall into panels using the first member's
    // panel width, e.g. (384 - 0) / 128 = 3, so column 0 is labelled 4.
    val colOffset = ((wall.groupPanelCol - minCol).toDouble() / refW).roundToInt()
    val rowOffset = ((wall.groupPanelRow - minRow).toDouble() / refH).roundToInt()
    val r = labelRowOffset + rowOffset + visualRow + 1
    val c = labelColOffset + colOffset + col + 1
    return style.format(r, c)
}
