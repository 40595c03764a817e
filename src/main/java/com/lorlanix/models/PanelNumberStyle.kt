/*
 * Enumerates the panel-label formats a user can choose from, each with a display label and sample
 * output. format turns a row and column into text, and the alphabetic styles use letters for their
 * lettered part. The two tile-number styles are only flagged by isTileNumber, because their
 * numbers depend on which of the wall's panels are enabled.
 */
package com.lorlanix.models

/**
 * How each panel is labelled, with a display [label] and an [example] of the result.
 */
enum class PanelNumberStyle(val label: String, val example: String) {
    ROW_COLUMN("Row.Column", "2.3"),
    COLUMN_ROW("Column.Row", "3.2"),
    ROW_LETTER("Row letter, column number", "B3"),
    COLUMN_LETTER("Column letter, row number (spreadsheet)", "C2"),
    ROW_COLUMN_DASH("Row-Column", "2-3"),
    COLUMN_ROW_DASH("Column-Row", "3-2"),
    TILE_BY_ROW("Tile number, counting across rows", "1, 2, 3… row by row"),
    TILE_BY_COLUMN("Tile number, counting down columns", "1, 2, 3… column by column");

    val isTileNumber: Boolean
        get() = this == TILE_BY_ROW || this == TILE_BY_COLUMN

    /**
     * Format a (row, col) coordinate for the lettered/numeric styles.
     *
     * The tile-number styles fall back to "row.col" here; their numbers need the
     * wall layout and come from [ScreenWall.tileNumber] instead.
     */
    fun format(row: Int, col: Int): String = when (this) {
        ROW_COLUMN -> "$row.$col"
        COLUMN_ROW -> "$col.$row"
        // Row 2, column 3 becomes "B3" because letters(2) is "B".
        ROW_LETTER -> "${letters(row)}$col"
        COLUMN_LETTER -> "${letters(col)}$row"
        ROW_COLUMN_DASH -> "$row-$col"
        COLUMN_ROW_DASH -> "$col-$row"
        // Tile numbers need the wall layout; resolved elsewhere.
        TILE_BY_ROW, TILE_BY_COLUMN -> "$row.$col"
    }
}
