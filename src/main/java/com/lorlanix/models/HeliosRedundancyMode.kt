/*
 * Names the redundancy options, serialized under their raw values, and derives whether each
 * protects the signal path or the processor.
 */
package com.lorlanix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// MARK: - Redundancy
@Serializable
enum class HeliosRedundancyMode(val rawValue: String) {
    @SerialName("None") NONE("None"),
    @SerialName("Tile Link") TILE_LINK("Tile Link"),
    @SerialName("Switch") SEAMLESS_SWITCH("Switch"),
    @SerialName("Dual Helios") DUAL_HELIOS("Dual Helios");

    val fullName: String get() = when (this) {
        NONE -> "None"
        TILE_LINK -> "Seamless Loop – Tile Link"
        SEAMLESS_SWITCH -> "Seamless Loop – Switch"
        DUAL_HELIOS -> "Seamless"
    }

    /**
     * Both seamless loop modes give signal redundancy; only Dual Helios gives processor
     * redundancy, and None gives neither.
     */
    val signalRedundancy: Boolean get() = this == TILE_LINK || this == SEAMLESS_SWITCH
    val processorRedundancy: Boolean get() = this == DUAL_HELIOS
}
