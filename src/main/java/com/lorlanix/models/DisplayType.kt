/*
 * Display types whose raw string serves as both the serialized name and the shown label; only
 * PROJECTOR counts as blended.
 */
package com.lorlanix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class DisplayType(val rawValue: String) {
    @SerialName("Projector")      PROJECTOR("Projector"),
    @SerialName("TV / Monitor")   TV_MONITOR("TV / Monitor");

    /**
     * Returns rawValue unchanged, so TV_MONITOR shows as "TV / Monitor".
     */
    val displayName: String get() = rawValue

    /** Whether this display type is blended (only projectors). */
    val isBlended: Boolean get() = this == PROJECTOR
}
