/*
 * Defines the two port-count modes, each serialized under the same text as its rawValue.
 */
package com.lorlanix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Port count mode. */
@Serializable
enum class MXPortMode(val rawValue: String) {
    @SerialName("20-port")      TWENTY_PORT("20-port"),
    @SerialName("40-port (CVT)") FORTY_PORT("40-port (CVT)")
}
