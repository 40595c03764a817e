/*
 * Holds one wall's weight parts in pounds, sums them into a total, and provides an all-zero
 * instance.
 */
package com.lorlanix.gear

/** Weight breakdown for one wall, in **lbs**. */
data class WallLoads(
    val panelsLbs: Double,
    val riggingLbs: Double,
    val cableLbs: Double,
    val ballastLbs: Double,
    val ballastBags: Int,
) {
    /**
     * Computed on each read; ballastBags is a count rather than a weight, so it is left out of the
     * total.
     */
    val totalLbs: Double get() = panelsLbs + riggingLbs + cableLbs + ballastLbs

    companion object {
        val ZERO = WallLoads(0.0, 0.0, 0.0, 0.0, 0)
    }
}
