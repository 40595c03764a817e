package com.lorlanix.models

/**
 * Derived tile-split topology for a half-tile wall: the bisected tiles, the
 * coordinate lookups, and the per-row visual layout.
 *
 * It depends only on the wall's tile topology — grid dims, the cell sets, and
 * the product / custom override — so it is recomputed only when one of those
 * inputs changes.
 */
class SplitLayout internal constructor(
    val halves: List<HalfTile>,
    val halfCells: Set<TileCell>,
    val splitMap: Map<TileCell, Boolean>,
    val byCol: List<Map<Int, Boolean>>,
    val rowTile: List<List<Pair<Int, Boolean>>>,
) {
    /** Token of the inputs this was built from; see [matches]. */
    private var key: Array<Any?> = emptyArray()

    /**
     * Collections and objects are compared by identity, so an input replaced with an equal copy
     * still misses; the ints and flags compare by value. A layout whose key is still empty never
     * matches.
     */
    fun matches(w: ScreenWall) =
        key.size == KEY_SIZE &&
            key[0] === w.halfTiles && key[1] === w.disabledTiles &&
            key[2] === w.placedFixtures && key[3] === w.cornerTiles &&
            key[4] === w.triangleTiles && key[5] === w.bigTriangleTiles &&
            key[6] == w.widthPanels && key[7] == w.heightRows &&
            key[8] == w.firstRowHalf && key[9] == w.lastRowHalf &&
            key[10] === w.product && key[11] === w.customSpec &&
            key[12] === w.catalogSpecOverride

    companion object {
        private const val KEY_SIZE = 13

        // A small fixed ring of recently built layouts, matched by the identity
        // of their inputs; a miss overwrites the oldest slot.
        private const val SLOTS = 16
        private val cache = arrayOfNulls<SplitLayout>(SLOTS)
        private var next = 0

        fun of(w: ScreenWall): SplitLayout {
            // Linear scan of all sixteen slots; the first match wins, and empty slots are skipped.
            for (e in cache) if (e != null && e.matches(w)) return e
            return build(w).also {
                cache[next] = it
                // Wraps around, e.g. after slot 15 the next build overwrites slot 0.
                next = (next + 1) % SLOTS
            }
        }

        private fun build(w: ScreenWall): SplitLayout {
            // Without half tiles there is nothing to bisect, so an empty list is used instead of
            // computing one.
            val halves = if (w.halfTiles.isEmpty()) emptyList() else w.computeActiveHalfTiles()
            val splitMap = w.computeTileSplitMap(halves)

            val byCol: List<Map<Int, Boolean>> =
                (0 until w.widthPanels).map { c ->
                    splitMap.entries.filter { it.key.col == c }
                        .associate { it.key.row to it.value }
                }
            // Each column gets heightRows plus one visual row per split in it, e.g. 8 rows with 2
            // splits gives 10 entries.
            val rowTile: List<List<Pair<Int, Boolean>>> =
                byCol.map { splits ->
                    (0 until (w.heightRows + splits.size)).map { v ->
                        w.computeVisualRowTile(v, splits)
                    }
                }
            val halfCells = halves.map { TileCell(it.col, it.row) }.toSet()
            return SplitLayout(halves, halfCells, splitMap, byCol, rowTile).also {
                // The key is recorded only after the layout is built, so a failing build never
                // enters the cache.
                it.key = arrayOf(
                    w.halfTiles, w.disabledTiles, w.placedFixtures, w.cornerTiles,
                    w.triangleTiles, w.bigTriangleTiles, w.widthPanels, w.heightRows,
                    w.firstRowHalf, w.lastRowHalf, w.product, w.customSpec, w.catalogSpecOverride,
                )
            }
        }
    }
}
