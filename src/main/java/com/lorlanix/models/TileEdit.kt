/*
 * Builds a new ScreenWall from one edit, replacing disabledTiles outright and letting every other
 * null field fall back to the wall's current value. Half tiles and fixtures on a disabled cell are
 * dropped. Corner, triangle and big triangle pieces are dropped whenever cornerOff reports their
 * corner off under the new disabled set. applyTo then finishes the result.
 */
package com.lorlanix.models

/** A single compound mutation of tile-based wall properties. */
data class TileEdit(
    val disabledTiles:   Set<TileCell>,
    val hangGapMode:     HangGapMode?,
    val rigging:         RiggingMethod?,
    val placedFixtures:  List<PlacedFixture>?,
    val cornerTiles:     Set<CornerPosition>?   = null,
    val triangleTiles:   Set<TrianglePosition>? = null,
    val bigTriangleTiles: Set<BigTrianglePosition>? = null,
    val halfTiles:       Set<HalfTile>?          = null,
    val firstRowHalf:    Boolean?                = null,
    val lastRowHalf:     Boolean?                = null
) {
    /**
     * The copy from applyTiles is checked, not the old wall, and withTileTrim is handed the
     * pre-edit wall w.
     */
    fun applyTo(w: ScreenWall): ScreenWall = applyTiles(w).let {
        // Without a hanging gap or an uneven top there is no hang-gap mode to keep.
        (if (!it.hasHangingGap && !it.hasUnevenTop) it.copy(hangGapMode = null) else it).withTileTrim(w)
    }

    /**
     * A null field means "keep what the wall has", so an edit can change only disabled tiles.
     */
    private fun applyTiles(w: ScreenWall): ScreenWall {
        val newDisabled  = disabledTiles
        val newHang      = hangGapMode     ?: w.hangGapMode
        val newRigging   = rigging         ?: w.rigging
        val newFirstHalf = firstRowHalf    ?: w.firstRowHalf
        val newLastHalf  = lastRowHalf     ?: w.lastRowHalf
        // Filters against the new set: a half tile at col 2, row 0 is removed once TileCell(2, 0)
        // is disabled.
        val newHalves    = (halfTiles      ?: w.halfTiles).filterTo(mutableSetOf()) { TileCell(it.col, it.row) !in newDisabled }
        val newFixtures  = (placedFixtures ?: w.placedFixtures).filter { TileCell(it.col, it.row) !in newDisabled }
        // cornerOff runs on the old wall w but with newDisabled, so freshly disabled corners drop
        // their pieces.
        val newCorners   = (cornerTiles    ?: w.cornerTiles).filterTo(mutableSetOf())   { !w.cornerOff(newDisabled, it.isLeft, it.isTop) }
        val newTriangles = (triangleTiles  ?: w.triangleTiles).filterTo(mutableSetOf()) { !w.cornerOff(newDisabled, it.isLeft, it.isTop) }
        val newBig       = (bigTriangleTiles ?: w.bigTriangleTiles).filterTo(mutableSetOf()) { !w.cornerOff(newDisabled, it.isLeft, it.isTop) }
        return w.copy(
            disabledTiles    = newDisabled,
            halfTiles        = newHalves,
            hangGapMode      = newHang,
            placedFixtures   = newFixtures,
            rigging          = newRigging,
            firstRowHalf     = newFirstHalf,
            lastRowHalf      = newLastHalf,
            cornerTiles      = newCorners,
            triangleTiles    = newTriangles,
            bigTriangleTiles = newBig
        )
    }
}
