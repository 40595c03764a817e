package com.lorlanix.models

/** Clears an [editTiles] pass of every off-tile, fixture and half tile. */
val resetTilesEdit = TileEdit(
    disabledTiles = emptySet(),
    hangGapMode = null,
    rigging = null,
    placedFixtures = emptyList(),
    cornerTiles = emptySet(),
    triangleTiles = emptySet(),
    bigTriangleTiles = emptySet(),
    halfTiles = emptySet(),
)

/** Whether the wall has any fixture on any tile. */
val ScreenWall.hasAnyFixtures: Boolean
    get() = cornerTiles.isNotEmpty() || triangleTiles.isNotEmpty() ||
        bigTriangleTiles.isNotEmpty() || placedFixtures.isNotEmpty()

/**
 * Whether a row is a trimmed half row: the first row when the wall has a
 * first half row, the last row when it has a last half row.
 */
fun ScreenWall.isHalfRowTile(row: Int): Boolean =
    (hasFirstHalfRow && row == 0) || (hasLastHalfRow && row == heightRows - 1)

/** Whether a tile can be split as one top + one bottom panel. */
fun ScreenWall.tileCanSplit(row: Int): Boolean =
    product != ProductType.GRAPHITE_HALF && !isHalfRowTile(row)

/** Whether a tile is switched off and so is skipped everywhere. */
fun ScreenWall.tileSwitchedOff(col: Int, row: Int): Boolean =
    disabledTiles.isNotEmpty() && TileCell(col, row) in disabledTiles &&
        supportsDisabledTiles &&
        col in 0 until widthPanels && row in 0 until heightRows

/**
 * Throws when no corner has this raw value, so every triangle position must share its raw value
 * with a corner.
 */
private fun cornerOf(rawValue: String): CornerPosition =
    CornerPosition.entries.first { it.rawValue == rawValue }

/**
 * All fixtures in effect: the placed ones plus those implied by the corner,
 * triangle and big-triangle sets. Fixtures off the grid, of a kind the
 * product lacks, on a switched-off tile, or not fitting beside the ones
 * already on their tile are dropped.
 */
val ScreenWall.activeFixtures: List<PlacedFixture>
    get() {
        // Each early exit returns no fixtures: an empty wall, no fixtures at all, or a product
        // without special fixtures.
        if (isEmpty) return emptyList()
        if (!hasAnyFixtures) return emptyList()
        if (!supportsCornerTiles) return emptyList()
        val maxCol = widthPanels - 1
        val maxRow = heightRows - 1
        val derived = buildList<PlacedFixture> {
            cornerTiles.forEach { p ->
                add(PlacedFixture(if (p.isLeft) 0 else maxCol, if (p.isTop) 0 else maxRow,
                    FixtureKind.ROUND_CORNER, p))
            }
            // Triangle and big-triangle sets give fixtures only when the product supports them;
            // the same kinds are filtered again below for placed fixtures.
            if (supportsTriangleTiles) {
                triangleTiles.forEach { p ->
                    add(PlacedFixture(if (p.isLeft) 0 else maxCol, if (p.isTop) 0 else maxRow,
                        FixtureKind.TRIANGLE, cornerOf(p.rawValue)))
                }
            }
            if (supportsBigTriangleTiles) {
                bigTriangleTiles.forEach { p ->
                    add(PlacedFixture(if (p.isLeft) 0 else maxCol, if (p.isTop) 0 else maxRow,
                        FixtureKind.BIG_TRIANGLE, cornerOf(p.rawValue)))
                }
            }
        }
        val result = mutableListOf<PlacedFixture>()
        // Placed fixtures come first, so when one clashes with a fixture implied by the corner
        // sets, the placed one is kept.
        for (f in placedFixtures + derived) {
            // Skip fixtures outside the grid.
            if (f.col !in 0..maxCol || f.row !in 0..maxRow) continue
            if (f.kind == FixtureKind.BIG_TRIANGLE && !supportsBigTriangleTiles) continue
            if (f.kind == FixtureKind.TRIANGLE && !supportsTriangleTiles) continue
            // Nor on a switched-off tile.
            if (tileSwitchedOff(f.col, f.row)) continue
            // At most two half fixtures share a tile, on opposite halves,
            // and only when the tile can split.
            val here = result.filter { it.col == f.col && it.row == f.row }
            // A tile takes a second fixture only if both are half fixtures on opposite halves of a
            // splittable tile; a whole fixture always fills its tile alone. Fixtures are checked
            // in list order, so placed ones win over derived ones.
            val fits = when {
                here.isEmpty() -> true
                here.size >= 2 -> false
                f.kind.isHalf && here[0].kind.isHalf ->
                    here[0].corner.isTop != f.corner.isTop && tileCanSplit(f.row)
                else -> false
            }
            if (fits) result.add(f)
        }
        return result
    }

/**
 * The neighbour lies on the side away from the corner: a left-corner fixture on column 0 reaches
 * column 1, a right-corner one on column 5 reaches column 4.
 */
fun PlacedFixture.neighbourCol(): Int =
    col + if (corner.isLeft) 1 else -1

/** The split tiles of the wall, each with its top/bottom flag, read from
 * the split layout; empty when nothing splits. */
val ScreenWall.tileSplitMap: Map<TileCell, Boolean>
    get() = if (!hasTileSplits) emptyMap() else splitLayout.splitMap

/** Works out the split map from the given half tiles and the active half
 * fixtures: each half fixture splits its own tile and its neighbour's,
 * where those can split. */
fun ScreenWall.computeTileSplitMap(halves: List<HalfTile>): Map<TileCell, Boolean> {
    val fixtures = activeFixtures
    // With no fixtures and no half tiles nothing splits, so the map is empty.
    if (fixtures.isEmpty() && halves.isEmpty()) return emptyMap()
    val map = mutableMapOf<TileCell, Boolean>()
    halves.forEach { map[TileCell(it.col, it.row)] = it.keepTop }
    // Tiles holding a whole-tile fixture never take a neighbour's split.
    val triangled = fixtures.filterNot { it.kind.isHalf }
        .map { TileCell(it.col, it.row) }.toSet()
    // The fixture's own tile.
    fixtures.forEach { f ->
        if (f.kind.isHalf && tileCanSplit(f.row))
            // getOrPut keeps a split already set by a half tile or an earlier fixture; the first
            // writer decides which half is kept.
            map.getOrPut(TileCell(f.col, f.row)) { f.corner.isTop }
    }
    // And the tile beside it.
    fixtures.forEach { f ->
        if (f.kind.isHalf && tileCanSplit(f.row)) {
            val n = f.neighbourCol()
            val cell = TileCell(n, f.row)
            // The neighbour must be on the grid, hold no whole-tile fixture and not be switched
            // off before it takes the split.
            if (n in 0 until widthPanels && cell !in triangled && !tileSwitchedOff(n, f.row))
                map.getOrPut(cell) { f.corner.isTop }
        }
    }
    return map
}

/** The split rows under one column. Empty when nothing in the wall splits. */
fun ScreenWall.splitRowsOf(col: Int): Map<Int, Boolean> =
    if (!hasTileSplits) emptyMap() else splitLayout.byCol.getOrNull(col) ?: emptyMap()

/** The real tile under one visual row, and whether it is shown as its top
 * half. A split column shows two rows for the one tile. */
fun ScreenWall.visualRowTile(vRow: Int, col: Int): Pair<Int, Boolean> {
    if (!hasTileSplits) return vRow to false
    val rows = splitLayout.rowTile.getOrNull(col)
    // A visual row past the column's layout falls back to the last tile, unsplit.
    return if (rows != null) rows.getOrElse(vRow) { (heightRows - 1) to false } else vRow to false
}

/** Like [visualRowTile], but worked out from a column's given split rows
 * instead of the stored layout. */
fun ScreenWall.computeVisualRowTile(vRow: Int, splits: Map<Int, Boolean>): Pair<Int, Boolean> {
    if (splits.isEmpty()) return vRow to false
    // v counts visual rows: one per unsplit tile, two per split tile. A vRow past the end falls
    // back to the last tile, unsplit.
    var v = 0
    for (r in 0 until heightRows) {
        val topIsLogical = splits[r]
        if (topIsLogical == null) {
            if (v == vRow) return r to false
            v += 1
        } else {
            // In a split tile the lower visual row is the "top" half flag value and the upper row
            // is its inverse; both rows map to the same real tile r.
            if (v == vRow) return r to !topIsLogical
            if (v + 1 == vRow) return r to topIsLogical
            v += 2
        }
    }
    return (heightRows - 1) to false
}

/** The visual rows one tile occupies under its column's current layout. */
fun ScreenWall.visualRowsOfTile(col: Int, row: Int): IntRange {
    val splits = splitRowsOf(col)
    // Rows above this one take two visual rows each when split, else one; with row 3 and a split
    // at row 1, the tile starts at visual row 4.
    val top = (0 until row).sumOf { if (it in splits) 2 else 1 }
    val size = if (row in splits) 2 else 1
    return top until top + size
}

/** The top of a row, in full tiles from the top of the wall. */
fun ScreenWall.tileTopUnits(row: Int): Float =
    (0 until row).sumOf { if (isHalfRowTile(it)) 0.5 else 1.0 }.toFloat()

/** The height of one tile, in full tiles. */
fun ScreenWall.tileHeightUnits(row: Int): Float = if (isHalfRowTile(row)) 0.5f else 1.0f

/** The visual row a fixture is drawn on: on a split tile a half fixture
 * takes the half of its corner. */
fun ScreenWall.fixtureVisualRow(f: PlacedFixture): Int {
    val rows = visualRowsOfTile(f.col, f.row)
    // Only a half fixture on a tile shown as two visual rows picks a half; every other fixture
    // draws on the tile's first visual row.
    return if (f.kind.isHalf && rows.count() == 2) {
        if (f.corner.isTop) rows.first else rows.last
    } else {
        rows.first
    }
}

/** The fixtures to be drawn, each with its corner and on which visual row. */
val ScreenWall.cornerSpots: List<FixtureSpot<CornerPosition>>
    get() = activeFixtures.filter { it.kind == FixtureKind.ROUND_CORNER }
        .map { FixtureSpot(it.corner, it.col, fixtureVisualRow(it)) }

/**
 * The corner is mapped back to a triangle position by raw value; this throws if no position
 * matches.
 */
val ScreenWall.triangleSpots: List<FixtureSpot<TrianglePosition>>
    get() = activeFixtures.filter { it.kind == FixtureKind.TRIANGLE }
        .map { FixtureSpot(TrianglePosition.entries.first { p -> p.rawValue == it.corner.rawValue }, it.col, fixtureVisualRow(it)) }

val ScreenWall.bigTriangleSpots: List<FixtureSpot<BigTrianglePosition>>
    get() = activeFixtures.filter { it.kind == FixtureKind.BIG_TRIANGLE }
        .map { FixtureSpot(BigTrianglePosition.entries.first { p -> p.rawValue == it.corner.rawValue }, it.col, fixtureVisualRow(it)) }

/** The corners of the fixtures shown at this column and visual row. On a
 * split tile a half fixture only shows on the half it rides. */
fun ScreenWall.fixtureCornersAt(col: Int, vRow: Int): Set<CornerPosition> {
    val fixtures = activeFixtures
    if (fixtures.isEmpty()) return emptySet()
    // The visual row is mapped back to its real tile first, so a fixture on a split tile matches
    // both of that tile's visual rows before the half check.
    val row = visualRowTile(vRow, col).first
    return fixtures
        .filter { f ->
            f.row == row && (f.col == col || (f.kind.isHalf && f.neighbourCol() == col)) &&
                (!f.kind.isHalf || visualRowsOfTile(col, row).count() < 2 ||
                    vRow == if (f.corner.isTop) visualRowsOfTile(col, row).first
                    else visualRowsOfTile(col, row).last)
        }
        .map { it.corner }.toSet()
}

/** Why a fixture cannot be placed at this tile
 * and corner, or null when it can be.
 *
 * The tile beside it on its corner's vertical side and the one on its
 * corner's horizontal side must be switched off or outside the wall. */
fun ScreenWall.fixturePlacementProblem(
    col: Int,
    row: Int,
    kind: FixtureKind,
    corner: CornerPosition,
): String? {
    if (!supportsCornerTiles) return "This product has no special fixtures"
    if (kind == FixtureKind.TRIANGLE && !supportsTriangleTiles) return "This product has no triangle tiles"
    if (kind == FixtureKind.BIG_TRIANGLE && !supportsBigTriangleTiles) return "This product has no big triangle tiles"
    if (col !in 0 until widthPanels || row !in 0 until heightRows) return "Outside the screen"
    if (tileSwitchedOff(col, row)) return "That tile is switched off"
    // A half tile takes no fixture until it is made full again.
    if (halfTiles.any { it.col == col && it.row == row })
        return "That tile is a half tile; make it a full tile first"
    // The tile checked is the one beyond the corner: above for a top corner, below for a bottom
    // one; likewise left or right for the side.
    val vertical = if (corner.isTop) row - 1 else row + 1
    val side = if (corner.isLeft) col - 1 else col + 1
    fun isLiveTile(c: Int, r: Int): Boolean =
        c in 0 until widthPanels && r in 0 until heightRows && !tileSwitchedOff(c, r)
    // A tile off the grid or switched off counts as not live, so edge tiles pass.
    if (isLiveTile(col, vertical))
        return "A ${corner.label} fixture needs no live tile ${if (corner.isTop) "above" else "below"} it"
    if (isLiveTile(side, row))
        return "A ${corner.label} fixture needs no live tile to its ${if (corner.isLeft) "left" else "right"}"
    return null
}

/**
 * Full and half panels of a Graphite wall, leaving out the tiles taken by
 * fixtures.
 */
fun ScreenWall.graphiteTileBreakdown(): GraphiteTileBreakdown {
    val fixtures = activeFixtures
    // With no fixtures the stored full and half counts stand as they are.
    if (fixtures.isEmpty()) {
        return GraphiteTileBreakdown(fullTileCount, halfTileCount)
    }
    val splits = tileSplitMap
    // Each half tile set by hand is one half panel.
    val singles = activeHalfTiles.map { TileCell(it.col, it.row) }.toSet()
    var full = 0
    var half = 0
    for (col in 0 until widthPanels) {
        for (row in 0 until heightRows) {
            // A removed tile is no panel.
            if (isTileRemovedRow(col, row)) continue
            // A hand-set half tile counts as one half panel before any fixture check.
            if (TileCell(col, row) in singles) { half += 1; continue }
            val here = fixtures.filter { it.col == col && it.row == row }
            // A tile under a whole-tile fixture gives no panel at all.
            if (fixtures.any { !it.kind.isHalf && it.col == col && it.row == row }) continue
            if (TileCell(col, row) in splits) {
                // A split tile holds two half panels, less one for each half fixture on it; two
                // fixtures leave none.
                half += 2 - here.size
            } else if (isHalfRowTile(row)) {
                // A half row with a fixture on it is not also a half panel.
                if (here.isEmpty() && supportsHalfPanel) half += 1
            } else if (here.isEmpty()) {
                full += 1
            }
        }
    }
    return GraphiteTileBreakdown(full, half)
}

/** Whether any split tile in a column keeps its top half, and whether any
 * keeps its bottom half. */
fun ScreenWall.hasTopCompanion(col: Int): Boolean = splitRowsOf(col).values.any { it }
/**
 * A split flag of true keeps the top half, false the bottom half.
 */
fun ScreenWall.hasBottomCompanion(col: Int): Boolean = splitRowsOf(col).values.any { !it }

/** On a one-row wall whose tiles can split, whether half fixtures on both
 * the top and the bottom cover this column. */
fun ScreenWall.topAndBottomFixtureSharePanel(col: Int): Boolean {
    // Only a one-row wall whose single row can split can hold a top and a bottom fixture on one
    // panel.
    if (heightRows != 1 || !tileCanSplit(0)) return false
    val fixtures = activeFixtures
    return fixtures.any { coversColumn(col, it) && it.corner.isTop } &&
        fixtures.any { coversColumn(col, it) && !it.corner.isTop }
}

/**
 * A half fixture on row 0 covers its own column and its neighbour's.
 */
private fun coversColumn(col: Int, f: PlacedFixture): Boolean =
    f.kind.isHalf && f.row == 0 && (f.col == col || f.neighbourCol() == col)

/** How many columns put a top and a bottom fixture on one panel. */
val ScreenWall.sharedFixtureColumnCount: Int
    get() = (0 until widthPanels).count { topAndBottomFixtureSharePanel(it) }

/** Whether this corner of the wall is off. */
internal fun ScreenWall.cornerOff(off: Set<TileCell>, isLeft: Boolean, isTop: Boolean): Boolean =
    TileCell(if (isLeft) 0 else widthPanels - 1, if (isTop) 0 else heightRows - 1) in off

/** Whether any tile is switched off, any fixture placed, or any half tile set. */
val ScreenWall.tilesEdited: Boolean
    get() = activeDisabledTiles.isNotEmpty() || placedFixtures.isNotEmpty() || halfTiles.isNotEmpty()
