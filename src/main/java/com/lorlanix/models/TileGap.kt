/*
 * Pairs a tile cell with a gap's top, height and structural flag.
 */
package com.lorlanix.models

data class TileGap(val cell: TileCell, val topUnits: Float, val heightUnits: Float, val structural: Boolean)
