/*
 * Defines the two rigging methods, each serialized under the same string kept in rawValue.
 */
package com.lorlanix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class RiggingMethod(val rawValue: String) {
    @SerialName("Hanging") HANGING("Hanging"),
    @SerialName("Floor") FLOOR("Floor");
}
