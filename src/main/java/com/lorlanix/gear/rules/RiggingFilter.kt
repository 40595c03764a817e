/*
 * Three rigging choices, serialized as the lowercase names any, hanging and stacked.
 */
package com.lorlanix.gear.rules

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class RiggingFilter {
    @SerialName("any") ANY,
    @SerialName("hanging") HANGING,
    @SerialName("stacked") STACKED,
}
