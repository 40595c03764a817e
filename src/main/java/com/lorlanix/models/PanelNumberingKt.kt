/*
 * Turns panel positions into labels: letters renders a positive index as letters, and tileNumber
 * gives consecutive numbers to a wall's enabled cells. tileNumber walks each column's visual rows
 * while accumulating a height offset. It then sorts the cells by column then offset, or by offset
 * then column, and keeps the resulting map in one shared cache keyed on the wall's identity and
 * the direction.
 */
package com.lorlanix.models

/** Bijective base-26: 1→A … 26→Z, 27→AA … (used by the letter styles). */
fun letters(n: Int): String {
    if (n <= 0) return n.toString()
    val sb = StringBuilder()
    var v = n
    while (v > 0) {
        // Subtracting one first makes the digits 1-based: for 27, v becomes 26, which appends 'A'
        // and leaves v at 1, and then 0 appends another 'A', giving "AA".
        v -= 1
        sb.append('A' + (v % 26))
        v /= 26
    }
    return sb.reverse().toString()
}

@Volatile private var tileNumberCache: TileNumberCache? = null

/**
 * 1-based continuous tile number of the cell at visual row [vRow] and column [col],
 * counting only the **enabled** panels, so disabled cells consume no number.
 * [byColumn] selects whether the sequence runs down each column first or across
 * each row first; rows are ordered by their accumulated height, where half-height
 * and companion rows count as half a row. The numbering of the last wall and
 * direction is cached. Returns 0 for a disabled or out-of-range cell.
 */
fun ScreenWall.tileNumber(vRow: Int, col: Int, byColumn: Boolean): Int {
    val c = tileNumberCache?.takeIf { it.wall === this && it.byColumn == byColumn }
    if (c != null) return c.numbers[col * 100000L + vRow] ?: 0
    // (column, visual row, top offset)
    val cells = ArrayList<Triple<Int, Int, Float>>()
    for (col in 0 until widthPanels) {
        var top = 0f
        for (v in 0 until visualRowCount(col)) {
            val isCompanion = isCompanionRow(v, col)
            val logical = if (isCompanion) null else logicalRow(v, col)
            val half = if (isCompanion) true
                       else isHalfHeightPanel(logical ?: v, col)
            if (!isTileDisabled(col, v)) cells.add(Triple(col, v, top))
            // A half row advances the offset by only 0.5, so in row-first order a cell at offset
            // 0.5 sorts between the cells at offsets 0 and 1 in other columns.
            top += if (half) 0.5f else 1f
        }
    }
    val ordered = if (byColumn) cells.sortedWith(compareBy({ it.first }, { it.third }))
                  else cells.sortedWith(compareBy({ it.third }, { it.first }))
    // key = col * 100000 + vRow
    val numbers = ordered.withIndex().associate { (i, cell) ->
        (cell.first * 100000L + cell.second) to (i + 1)
    }
    tileNumberCache = TileNumberCache(this, byColumn, numbers)
    return numbers[col * 100000L + vRow] ?: 0
}
