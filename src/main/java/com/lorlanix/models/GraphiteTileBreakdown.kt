/*
 * Plain value pairing a count of full graphite tiles with half tiles.
 */
package com.lorlanix.models

data class GraphiteTileBreakdown(
    val full: Int,
    val half: Int
)
