/*
 * Serializable enum of two cabling layouts, stored under short serial names while rawValue keeps
 * longer labels.
 */
package com.lorlanix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class UllCabling(val rawValue: String) {
    @SerialName(value = "Stacked") STACKED("Stacked columns"),
    @SerialName(value = "Interleaved") INTERLEAVED("Interleaved columns"),
}
