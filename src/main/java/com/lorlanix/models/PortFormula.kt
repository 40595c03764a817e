/*
 * Two port formula options, each serialized as its display text.
 */
package com.lorlanix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PortFormula(val rawValue: String) {
    /**
     * Keep SerialName matching rawValue.
     */
    @SerialName("Most Efficient") MOST_EFFICIENT("Most Efficient"),
    @SerialName("Simplest") SIMPLEST("Simplest"),
}
