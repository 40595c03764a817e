/*
 * Immutable data class bundling one wall's product, tile, grid, hanging/stacked column, width,
 * weight and power figures.
 */
package com.lorlanix.gear.rules

/** Rolled-up, check-ready snapshot of one wall assembly. */
data class WallFacts(
    val wallId: String,
    val name: String,
    val productKey: String,
    val productName: String,
    val traits: Set<String>,
    val isProjector: Boolean,
    val hanging: Boolean,
    val tilesFull: Int,
    val tilesHalf: Int,
    val columns: Int,
    val rows: Int,
    val hangingColumns: Int,
    val stackedColumns: Int,
    val widthM: Double,
    val weightLbs: Double,
    val watts: Double,
) {
    /**
     * Half tiles count as whole tiles in this sum.
     */
    val tiles: Int get() = tilesFull + tilesHalf
}
