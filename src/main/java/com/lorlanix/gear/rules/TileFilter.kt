package com.lorlanix.gear.rules

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Which tiles count toward a rule's tile population.
 */
@Serializable
enum class TileFilter {
    /**
     * The serial names are the values stored in serialized rules.
     */
    @SerialName("all") ALL,
    @SerialName("full") FULL,
    @SerialName("half") HALF,
}
