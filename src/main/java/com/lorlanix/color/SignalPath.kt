package com.lorlanix.color

import kotlinx.serialization.Serializable

/** Signal properties of the feed shown on a wall, identified by [wallId]. */
@Serializable
data class SignalPath(
    val wallId: String,
    val wallName: String,
    /** Name of the connector the signal arrives on. */
    val connector: String = "",
    val bitDepth: Int? = null,
    val range: QuantisationRange = QuantisationRange.UNKNOWN,
    val chroma: ChromaSampling = ChromaSampling.UNKNOWN,
    val colorSpace: SignalColorSpace = SignalColorSpace.UNKNOWN,
    val frameRateHz: Int? = null,
    /** Label of the source the values were read from; empty by default. */
    val sourceLabel: String = "",
)
