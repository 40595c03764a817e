package com.lorlanix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Where a curve sits relative to the array's columns.
 */
@Serializable
enum class CurveMode(val rawValue: String) {
    @SerialName("None")         NONE("None"),
    @SerialName("Inter-Panel")  INTER_PANEL("Inter-Panel"),
    @SerialName("Intra-Panel")  INTRA_PANEL("Intra-Panel");

    /** Number of curve segments for `widthPanels` columns. */
    fun segmentCount(widthPanels: Int): Int = when (this) {
        NONE        -> 0
        // Curves sit between adjacent columns, so 4 columns give 3 segments; zero or one column
        // gives none.
        INTER_PANEL -> (widthPanels - 1).coerceAtLeast(0)
        // Two segments per column, so 4 columns give 8.
        INTRA_PANEL -> (widthPanels * 2).coerceAtLeast(0)
    }
}
