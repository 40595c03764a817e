package com.lorlanix.models

/**
 * Whether this wall can have tiles switched off: it must not be empty, not a projector, and not
 * use a custom brick or per-column cabinet layout.
 */
val ScreenWall.supportsDisabledTiles: Boolean
    get() = !isEmpty && !isProjector &&
        customSpec?.brickFrames == null &&
        customSpec?.columnCabinetNames.isNullOrEmpty()

/** Whether (col, row) is a real tile of the rectangular grid that can be switched off. */
fun ScreenWall.canDisableTile(col: Int, row: Int): Boolean =
    supportsDisabledTiles && col in 0 until widthPanels && row in 0 until heightRows

/** The listed disabled tiles that are actually switched off. */
val ScreenWall.activeDisabledTiles: Set<TileCell>
    get() = if (disabledTiles.isEmpty()) emptySet() else disabledTiles.filter {
        tileSwitchedOff(it.col, it.row)
    }.toSet()

/**
 * Whether the single tile at (col, row) can be half-tiled: it's a real cell, the wall supports half
 * panels, its row can be split, it isn't switched off and no fixture sits on it.
 */
fun ScreenWall.canHalfTile(col: Int, row: Int): Boolean =
    canDisableTile(col, row) && supportsHalfPanel &&
        tileCanSplit(row) && !tileSwitchedOff(col, row) &&
        activeFixtures.none { it.col == col && it.row == row }

/** The half tiles as resolved by the split layout. */
val ScreenWall.activeHalfTiles: List<HalfTile>
    get() = if (halfTiles.isEmpty()) emptyList() else splitLayout.halves

/** The half tiles whose cell can still be halved, at most one per cell. */
fun ScreenWall.computeActiveHalfTiles(): List<HalfTile> =
    halfTiles.filter { canHalfTile(it.col, it.row) }.distinctBy { TileCell(it.col, it.row) }

/** Count of active half tiles; 0 when there are none. */
val ScreenWall.singleHalfTileCount: Int
    get() = if (halfTiles.isEmpty()) 0 else activeHalfTiles.size

/** Whether fixtures or half tiles split the rows. Else the no-split fast paths. */
val ScreenWall.hasTileSplits: Boolean
    get() = hasAnyFixtures || halfTiles.isNotEmpty()

/** Tile row of a visual row in column [col], via the split mapping. */
private fun ScreenWall.tileRowOf(col: Int, vRow: Int): Int =
    if (hasTileSplits) visualRowTile(vRow, col).first else vRow

/** Whether the visual row [vRow] in [col] is the empty half of a half tile. */
fun ScreenWall.isEmptyHalf(col: Int, vRow: Int): Boolean {
    if (halfTiles.isEmpty()) return false
    val layout = splitLayout
    // Visual rows outside the split mapping count as not empty rather than failing.
    val (row, isHalf) = layout.rowTile.getOrNull(col)?.getOrNull(vRow) ?: return false
    return isHalf && TileCell(col, row) in layout.halfCells
}

/** True when the visual row shows as a gap: a switched-off tile or the empty half of a half tile. */
fun ScreenWall.isTileDisabled(col: Int, vRow: Int): Boolean =
    (disabledTiles.isNotEmpty() && tileSwitchedOff(col, tileRowOf(col, vRow))) || isEmptyHalf(col, vRow)

/** A removed tile that still carries [RiggingMethod.HANGING] mounting so the braces stay in place. */
fun ScreenWall.isStructuralTileRow(col: Int, row: Int): Boolean {
    // A switched-off tile is structural only on hanging walls in STRUCTURE mode, and only when
    // some live tile hangs below it in the same column. The brace must then stay to carry that
    // tile. Trailing gaps at the bottom of a column are simply removed.
    if (rigging != RiggingMethod.HANGING || hangGapMode != HangGapMode.STRUCTURE) return false
    if (!tileSwitchedOff(col, row)) return false
    return (row + 1 until heightRows).any { !tileSwitchedOff(col, it) }
}

/** A removed tile with NO rigging hardware: costs nothing, needs no structure (or is on a floor wall). */
fun ScreenWall.isTileRemovedRow(col: Int, row: Int): Boolean =
    tileSwitchedOff(col, row) && !isStructuralTileRow(col, row)

/**
 * Structural check for a visual row, mapped to its tile row first when splits are present.
 */
fun ScreenWall.isStructuralTile(col: Int, vRow: Int): Boolean =
    disabledTiles.isNotEmpty() && isStructuralTileRow(col, tileRowOf(col, vRow))

/**
 * A visual row counts as removed for a non-structural switched-off tile or for the empty half of a
 * half tile.
 */
fun ScreenWall.isTileRemoved(col: Int, vRow: Int): Boolean =
    (disabledTiles.isNotEmpty() && isTileRemovedRow(col, tileRowOf(col, vRow))) || isEmptyHalf(col, vRow)

/** Counts of removed whole tiles and removed half-row tiles, excluding structural gaps. */
val ScreenWall.removedTileCounts: Pair<Int, Int>
    get() {
        if (disabledTiles.isEmpty()) return 0 to 0
        var full = 0
        var half = 0
        for (t in activeDisabledTiles) {
            if (isStructuralTileRow(t.col, t.row)) continue
            // Removed tiles are split into whole tiles and half-row tiles. Structural ones are
            // skipped above because they still carry hardware.
            if (isHalfRowTile(t.row)) half++ else full++
        }
        return full to half
    }

/** Brace draw of the structural (still-braced) tiles only. */
val ScreenWall.structuralTileWatts: Double
    get() {
        if (disabledTiles.isEmpty()) return 0.0
        var w = 0.0
        for (t in activeDisabledTiles) {
            if (isStructuralTileRow(t.col, t.row))
                // The brace draw uses the panel watts at the first visual row of the structural
                // tile.
                w += panelWatts(t.col, visualRowsOfTile(t.col, t.row).first)
        }
        return w
    }

/** Physical tiles in a column: visual rows minus removed tiles and minus the column's half tiles. */
fun ScreenWall.physicalTilesInColumn(col: Int): Int {
    val totalRows = visualRowCount(col)
    // Structural gaps are not subtracted here, since isTileRemovedRow excludes them.
    val disabled = if (disabledTiles.isEmpty()) 0 else (0 until heightRows).count { isTileRemovedRow(col, it) }
    val remainingCells = totalRows - disabled
    // cells consumed by EXISTING singles only
    val empties = if (halfTiles.isEmpty()) 0 else activeHalfTiles.count { it.col == col }
    return remainingCells - empties
}

/** True if the column has at least one physical tile (a fully-removed column carries nothing). */
fun ScreenWall.columnHasPhysicalTiles(col: Int): Boolean = physicalTilesInColumn(col) > 0

/**
 * True when a switched-off tile on a hanging wall sits above a live tile in the SAME column. A
 * column whose tiles below the gap are all off doesn't count.
 */
val ScreenWall.hasHangingGap: Boolean
    get() = rigging == RiggingMethod.HANGING && disabledTiles.isNotEmpty() &&
        activeDisabledTiles.any { d -> ((d.row + 1) until heightRows).any { r -> !tileSwitchedOff(d.col, r) } }

/** Live tiles with no support: a removed tile BELOW them (floor) or ABOVE them (hanging). */
val ScreenWall.unsupportedTiles: Set<TileCell>
    get() {
        // Floor walls on this path can still report short-column bases, and any wall can report
        // half-tile gap tiles, so the early return keeps both sets instead of returning an empty
        // set.
        if (disabledTiles.isEmpty() || activeDisabledTiles.isEmpty()) return halfTileGapTiles + shortColumnBaseTiles
        val out = mutableSetOf<TileCell>()
        for (col in 0 until widthPanels) {
            val gone = (0 until heightRows).map { isTileRemovedRow(col, it) }
            if (gone.none { it }) continue // untouched column: nothing to support
            val top = gone.indexOfFirst { !it } // top live row, i.e. first real tile
            if (top < 0) continue // every tile gone
            for (row in 0 until heightRows) {
                if (gone[row]) continue
                // - FLOOR stands up: a tile with a removed tile anywhere beneath it needs support.
                // - HANGING hangs from above: a tile with a removed tile anywhere above it needs
                //   support. In REHANG mode only the rows from [top] down are checked.
                val supported = if (rigging == RiggingMethod.FLOOR) {
                    (row + 1 until heightRows).none { gone[it] } // no gap below: everything under it is here
                } else {
                    // In REHANG mode rows above the first live tile are treated as re-hung from
                    // that tile, so gaps above [top] don't count. In other modes every row from 0
                    // is checked, so even a leading gap flags the tiles below it.
                    val rehungTop = if (hangGapMode == HangGapMode.REHANG) top else 0
                    (rehungTop until row).none { gone[it] } // no gap above (in the re-hung run)
                }
                if (!supported) out.add(TileCell(col, row))
            }
        }
        // Half tiles and short columns add their own unsupported cells.
        out.addAll(halfTileGapTiles)
        out.addAll(shortColumnBaseTiles)
        return out
    }

/**
 * Cells around half tiles that need support: the half tile itself when its empty half faces the
 * support side and a live tile lies there, otherwise the live tile on the other side.
 */
private val ScreenWall.halfTileGapTiles: Set<TileCell>
    get() {
        if (halfTiles.isEmpty()) return emptySet()
        val out = mutableSetOf<TileCell>()
        val floor = rigging == RiggingMethod.FLOOR
        fun there(c: Int, r: Int): Boolean = r in 0 until heightRows && !isTileRemovedRow(c, r)
        for (h in activeHalfTiles) {
            // On a floor wall support comes from below, so a kept top half leaves the empty half
            // facing the floor. On a hanging wall support comes from above, so the empty half
            // faces up when the bottom half is kept.
            val emptyTowardSupport = if (floor) h.keepTop else !h.keepTop
            // With the empty half toward the support side and a live tile beyond it, the half tile
            // itself has a gap between it and its support.
            if (emptyTowardSupport && there(h.col, if (floor) h.row + 1 else h.row - 1)) out += TileCell(h.col, h.row)
            if (!emptyTowardSupport) {
                // With the empty half facing away from support, the live neighbour on the far side
                // rests across the half gap and is the one flagged.
                val next = if (floor) h.row - 1 else h.row + 1
                if (there(h.col, next)) out += TileCell(h.col, next)
            }
        }
        return out
    }

/** Human message for the unsupported tiles, or null when nothing's out of line. */
val ScreenWall.unsupportedTilesWarning: String?
    get() {
        val n = unsupportedTiles.size
        if (n == 0) return null
        val where = if (rigging == RiggingMethod.FLOOR) "with no tile under" else "with no tile above"
        // For example, 1 gives "1 tile with no tile above it needs extra support" and 3 gives "3
        // tiles with no tile above them need extra support".
        return "$n tile${if (n == 1) "" else "s"} $where ${if (n == 1) "it needs" else "them need"} extra support"
    }

/**
 * The live (row, column) number of a visual cell: rows count from the column's first live tile,
 * columns skip fully switched-off columns, and empty halves of half tiles are skipped.
 */
fun ScreenWall.liveNumbering(vRow: Int, col: Int): Pair<Int, Int> {
    // With no switched-off tiles, numbering only skips empty halves from row 0, and the column
    // number is unchanged.
    if (disabledTiles.isEmpty() || activeDisabledTiles.isEmpty()) return vRow - halfShift(vRow, col, 0) to col
    val firstLiveRow = (0 until heightRows).firstOrNull { !tileSwitchedOff(col, it) } ?: return vRow to col
    // Rows count from the first visual row of the first live tile. For example, if tile rows 0 and
    // 1 are off and each spans one visual row, rowShift is 2, so visual row 2 is numbered 0.
    val rowShift = visualRowsOfTile(col, firstLiveRow).first
    // Only fully switched-off columns shift the column number. A column with some tiles left still
    // counts.
    val liveCol = (0 until col).count { isColumnOff(it) }
    // Also skip empty halves between the first live row and this one.
    val offset = rowShift + halfShift(vRow, col, rowShift)
    return (vRow - offset) to (col - liveCol)
}

/** Residual pixel rectangle after the outer trim of empty tile columns / rows, or null. */
val ScreenWall.tileTrimRect: OutputRect?
    get() {
        // Projectors and walls in a processor group get no trim rectangle.
        if (disabledTiles.isEmpty() || activeDisabledTiles.isEmpty() || isProjector ||
            processorGroupID != null
        ) return null
        // A column or row counts as live if it keeps any tile. Structural gaps count as live
        // because isTileRemovedRow excludes them.
        val liveCols = (0 until widthPanels).filter { c -> (0 until heightRows).any { !isTileRemovedRow(c, it) } }
        val liveRows = (0 until heightRows).filter { r -> (0 until widthPanels).any { !isTileRemovedRow(it, r) } }
        if (liveCols.isEmpty() || liveRows.isEmpty()) return null
        val x1 = liveCols.first() * pixelsWide
        val x2 = (liveCols.last() + 1) * pixelsWide
        val y1 = pixelY(tileTopUnits(liveRows.first()))
        val y2 = pixelY(tileTopUnits(liveRows.last()) + tileHeightUnits(liveRows.last()))
        // If the live tiles already reach every edge there is nothing to trim, so null is returned
        // instead of a full-size rectangle.
        if (liveCols.first() == 0 && liveCols.last() == widthPanels - 1 &&
            liveRows.first() == 0 && liveRows.last() == heightRows - 1
        ) return null // full grid
        return OutputRect(x1, y1, x2 - x1, y2 - y1)
    }

/** Converts a height in units to canvas pixels. */
private fun ScreenWall.pixelY(units: Float): Int = (units * pixelsTall).toInt()

/**
 * [this], with the manual canvas offset/size set to the tile-trim region (or cleared when there is
 * no trim), unless the canvas had been set to something other than the previous trim.
 */
fun ScreenWall.withTileTrim(before: ScreenWall): ScreenWall {
    // What the canvas showed BEFORE this edit, if it was overridden.
    val ours = before.tileTrimRect
    // Null manual width or height fall back to the full pixel size, so an override that only moved
    // the offset still compares as a complete rectangle.
    val current = if (hasCanvasOverride)
        OutputRect(manualCanvasOffsetX, manualCanvasOffsetY, manualCanvasWidth ?: pixelWidth, manualCanvasHeight ?: pixelHeight)
    else null
    // A canvas that matched the old trim rectangle was set by this function and follows the new
    // trim. Any other override was set by hand and is kept. With no override, current is null and
    // the trim is applied.
    if (current != null && current != ours) return this // the canvas was set by hand: leave it be
    val r = tileTrimRect ?: return copy(
        manualCanvasOffsetX = 0, manualCanvasOffsetY = 0, manualCanvasWidth = null, manualCanvasHeight = null
    )
    return copy(manualCanvasOffsetX = r.x, manualCanvasOffsetY = r.y, manualCanvasWidth = r.w, manualCanvasHeight = r.h)
}

/** Whether any tiles are switched off or halved, i.e. any cells to overlay. */
val ScreenWall.hasTileGaps: Boolean
    get() = disabledTiles.isNotEmpty() || halfTiles.isNotEmpty()

/** Each gap (switched-off tile or empty half) with its top and height in units. */
val ScreenWall.tileGaps: List<TileGap>
    get() {
        if (!hasTileGaps) return emptyList()
        val gaps = activeDisabledTiles.map {
            TileGap(it, tileTopUnits(it.row), tileHeightUnits(it.row), isStructuralTileRow(it.col, it.row))
        }.toMutableList()
        for (h in activeHalfTiles) {
            val top = tileTopUnits(h.row)
            val h2 = tileHeightUnits(h.row) / 2f
            // When the top half is kept, the gap starts half a tile down. Otherwise the gap starts
            // at the tile's top.
            gaps.add(TileGap(TileCell(h.col, h.row), if (h.keepTop) top + h2 else top, h2, false))
        }
        return gaps
    }

/** True if this cell is a half-tile cell of the split layout. */
fun ScreenWall.isHalfTileCell(cell: TileCell): Boolean =
    halfTiles.isNotEmpty() && cell in splitLayout.halfCells

/** Whether the tile at [cell] is switched off. */
fun ScreenWall.tileSwitchedOffPublic(cell: TileCell): Boolean = tileSwitchedOff(cell.col, cell.row)

/** Top edge (units) of [col]'s first remaining tile, lowered by half when its top half is empty. */
fun ScreenWall.columnTopUnits(col: Int): Float? {
    val r = (0 until heightRows).firstOrNull { !isTileRemovedRow(col, it) } ?: return null
    val top = tileTopUnits(r)
    val firstSingle = if (halfTiles.isNotEmpty()) activeHalfTiles.firstOrNull { it.col == col && it.row == r } else null
    // When the first remaining tile keeps only its bottom half, the column top drops by half that
    // tile's height.
    return if (firstSingle != null && !firstSingle.keepTop) top + tileHeightUnits(r) / 2f else top
}

/** Bottom edge (units) of [col]'s last remaining tile, raised by half when its bottom half is empty. */
fun ScreenWall.columnBottomUnits(col: Int): Float? {
    val r = (0 until heightRows).lastOrNull { !isTileRemovedRow(col, it) } ?: return null
    val bottom = tileTopUnits(r) + tileHeightUnits(r)
    // The last remaining row is matched exactly, so a half tile higher up in the column doesn't
    // change the bottom edge.
    val lastSingle = if (halfTiles.isNotEmpty()) activeHalfTiles.firstOrNull { it.col == col && it.row == r } else null
    return if (lastSingle != null && lastSingle.keepTop) bottom - tileHeightUnits(r) / 2f else bottom
}

/** True when the columns' [edge]s don't all line up. */
private fun ScreenWall.uneven(edge: (Int) -> Float?): Boolean {
    if (disabledTiles.isEmpty() && halfTiles.isEmpty()) return false
    val edges = (0 until widthPanels).mapNotNull(edge)
    // Edges are compared with a 1e-4 tolerance against the first column so float rounding isn't
    // reported as uneven. Columns with no remaining tiles are left out.
    return edges.isNotEmpty() && edges.any { kotlin.math.abs(it - edges.first()) > 1e-4f }
}

/** True when column tops don't line up. */
val ScreenWall.hasUnevenTop: Boolean get() = uneven { columnTopUnits(it) }

/** True when column bottoms don't line up. */
val ScreenWall.hasUnevenBottom: Boolean get() = uneven { columnBottomUnits(it) }

/** True when a hanging wall has a gap or uneven tops, so it needs a hang-gap mode choice. */
val ScreenWall.needsHangChoice: Boolean
    get() = rigging == RiggingMethod.HANGING && (hasHangingGap || hasUnevenTop)

/**
 * The hanging line runs, left to right: the length of each run of adjacent columns (from [cols])
 * that share the same top. A staircase gives all 1s; a level top is one run.
 */
fun ScreenWall.hangingRuns(cols: List<Int> = (0 until widthPanels).filter { columnHasPhysicalTiles(it) }): List<Int> {
    val out = mutableListOf<Int>()
    var prevCol = -2
    var prevTop: Float? = null
    for (c in cols.sorted()) {
        val top = columnTopUnits(c) ?: continue
        // A run continues only across directly adjacent columns with equal tops. A skipped column,
        // such as one with no physical tiles, always starts a new run. prevCol starts at -2 so
        // that column 0 never joins a run.
        val sameRun = c == prevCol + 1 && prevTop != null && kotlin.math.abs(top - prevTop) < 1e-4f
        if (sameRun) out[out.size - 1]++ else out.add(1)
        prevCol = c
        prevTop = top
    }
    return out
}

/**
 * On floor walls with uneven bottoms: the bottom live tile of each column that ends above the
 * lowest column bottom.
 */
val ScreenWall.shortColumnBaseTiles: Set<TileCell>
    get() {
        if (rigging != RiggingMethod.FLOOR || !hasUnevenBottom) return emptySet()
        val tallest = (0 until widthPanels).mapNotNull { columnBottomUnits(it) }.maxOrNull() ?: return emptySet()
        return (0 until widthPanels).mapNotNull { c ->
            val b = columnBottomUnits(c) ?: return@mapNotNull null
            // The flagged cell is the column's lowest remaining tile, which ends above the lowest
            // bottom of any column.
            if (b < tallest - 1e-4f) TileCell(c, (0 until heightRows).last { !isTileRemovedRow(c, it) }) else null
        }.toSet()
    }

/** Number of empty halves in [col] between visual rows [from, vRow). */
private fun ScreenWall.halfShift(vRow: Int, col: Int, from: Int): Int =
    if (halfTiles.isEmpty()) 0 else (from until vRow).count { isEmptyHalf(col, it) }

/** True if this column has NO live tiles (every row switched off): it doesn't count toward the live columns. */
private fun ScreenWall.isColumnOff(c: Int): Boolean = (0 until heightRows).all { tileSwitchedOff(c, it) }
