package com.lorlanix.models

import com.lorlanix.ui.screenDisplayName
import kotlin.math.ceil

/** Number of built-in wall palette colors. */
const val BUILT_IN_WALL_COLORS: Int = 8

/** True when a non-empty screen is folded on the canvas: split at a column, or split into
 *  several rows or columns. */
val ScreenWall.hasCanvasRemapFold: Boolean
    get() = !isEmpty && (canvasSplitCol != null || canvasSplitRows > 1 || canvasSplitCols > 1)

/** Builds the canvas remap tiles for the given non-empty screens: one tile per screen, or one
 *  per part when the screen is split. [allWalls] is used for the display names. */
fun canvasRemapTiles(walls: List<ScreenWall>, allWalls: List<ScreenWall>): List<RemapTile> {
    val result = mutableListOf<RemapTile>()
    // Does any screen in this render have canvas remap folds? When yes, lay screens out by their own canvasRemapShiftX;
    // when no, keep the existing group packing unchanged.
    val remapActive = walls.any { it.hasCanvasRemapFold }
    for (wall in walls) {
        if (!wall.isEmpty) {
            val name = screenDisplayName(wall, allWalls)
            val wi = wall.id
            val baseCanvasX = if (remapActive) wall.groupPanelCol + wall.canvasRemapShiftX else wall.groupPanelCol
            // A split column at 0 or at widthPanels or beyond would leave an empty part, so it
            // falls through to the other layouts.
            if (wall.canvasSplitCol != null && wall.canvasSplitCol!! > 0 && wall.canvasSplitCol!! < wall.widthPanels) {
                val sc = wall.canvasSplitCol!!
                val splitBaseY = if (wall.groupCanvasY != 0) wall.groupCanvasY else wall.groupPanelRow
                // Both parts keep firstRowHalf / lastRowHalf.
                result += RemapTile(key = "${wall.id}-p1", wallId = wi, sourceWall = wall,
                    canvasX = baseCanvasX, canvasY = splitBaseY, displayPanels = sc, displayRows = wall.heightRows,
                    label = name, isPart2 = false,
                    firstRowHalf = wall.firstRowHalf, lastRowHalf = wall.lastRowHalf)
                // The second part starts sc panels of pixelsWide to the right, plus the offset;
                // e.g. sc = 3, pixelsWide = 128, offset 10 gives baseCanvasX + 394.
                result += RemapTile(key = "${wall.id}-p2", wallId = wi, sourceWall = wall,
                    canvasX = baseCanvasX + sc * wall.pixelsWide + wall.canvasSplitOffsetX,
                    canvasY = splitBaseY + wall.canvasSplitOffsetY,
                    displayPanels = wall.widthPanels - sc, displayRows = wall.heightRows,
                    label = "$name Pt.2", isPart2 = true,
                    firstRowHalf = wall.firstRowHalf, lastRowHalf = wall.lastRowHalf, sourceStartCol = sc,
                    sectionIndex = 1)
            } else if (wall.canvasSplitRows > 1) {
                // ── ROW SPLIT ──── wall split into N horizontal bands, each rendered as a separate tile
                val n = wall.canvasSplitRows
                // Rounded up so every column gets a band; e.g. 10 columns over 3 rows gives 4, 4,
                // 2.
                val colsPerRow = ceil(wall.widthPanels.toDouble() / n).toInt()
                // A groupCanvasY of 0 counts as unset, so a screen really placed at Y 0 also uses
                // groupPanelRow.
                val baseY = if (wall.groupCanvasY != 0) wall.groupCanvasY else wall.groupPanelRow
                for (i in 0 until n) {
                    val startCol = i * colsPerRow
                    val thisCols = minOf(colsPerRow, wall.widthPanels - startCol)
                    // With rounding up, later bands can start past the last column, e.g. 4 columns
                    // over 3 rows gives 2, 2, then none, so the loop stops early.
                    if (thisCols <= 0) break
                    result += RemapTile(
                        key = "${wall.id}-r$i", wallId = wi, sourceWall = wall,
                        canvasX = baseCanvasX,
                        canvasY = baseY + i * (wall.pixelHeight + wall.canvasRowSpacingY), // Y + per-gap Y
                        displayPanels = thisCols, displayRows = wall.heightRows,
                        label = if (i == 0) name else "$name R${i + 1}",
                        isPart2 = i > 0,
                        firstRowHalf = wall.firstRowHalf, lastRowHalf = wall.lastRowHalf,
                        sourceStartCol = startCol, sectionIndex = i,
                    )
                }
            } else if (wall.canvasSplitCols > 1) {
                // ── COLUMN SPLIT ─── wall split into N vertical bands by LED rows. Only the first band
                // keeps the half top row, only the last band the half bottom row.
                val n = wall.canvasSplitCols
                // Rounded down with a floor of 1, so the last band takes the remainder; e.g. 10
                // rows over 3 gives 3, 3, 4.
                val rowsPerBand = kotlin.math.max(1, wall.heightRows / n)
                val baseY = if (wall.groupCanvasY != 0) wall.groupCanvasY else wall.groupPanelRow
                for (i in 0 until n) {
                    val startRow = i * rowsPerBand
                    val thisRows = if (i == n - 1) wall.heightRows - startRow else minOf(rowsPerBand, wall.heightRows - startRow)
                    // When n exceeds heightRows, each band has 1 row and the later bands start
                    // past the end, so the loop stops there.
                    if (thisRows <= 0) break
                    result += RemapTile(
                        key = "${wall.id}-c$i", wallId = wi, sourceWall = wall,
                        canvasX = baseCanvasX + i * (wall.pixelWidth + wall.canvasColSpacingX),
                        canvasY = baseY, displayPanels = wall.widthPanels, displayRows = thisRows,
                        label = if (i == 0) name else "$name C${i + 1}",
                        isPart2 = i > 0,
                        firstRowHalf = i == 0 && wall.firstRowHalf,
                        lastRowHalf = i == n - 1 && wall.lastRowHalf,
                        sectionIndex = i, sourceStartRow = startRow,
                    )
                }
            } else {
                // When groupCanvasY is unset (0), fall back to groupPanelRow.
                val effY = if (wall.groupCanvasY != 0) wall.groupCanvasY else wall.groupPanelRow
                // The id suffixes -s, -p1, -p2, -rN and -cN keep ids unique among the tiles of one
                // screen.
                result += RemapTile(key = "${wall.id}-s", wallId = wi, sourceWall = wall,
                    canvasX = baseCanvasX, canvasY = effY,
                    displayPanels = wall.widthPanels, displayRows = wall.heightRows,
                    label = name, isPart2 = false,
                    firstRowHalf = wall.firstRowHalf, lastRowHalf = wall.lastRowHalf)
            }
        }
    }
    return result
}
