package com.lorlanix.color

/** One corner of a panel's footprint. */
data class CeilingPoint(
    val x: Double,
    val y: Double,
    val nits: Double,
    /** Packed RGB colour for this corner. */
    val rgb: Int,
)
