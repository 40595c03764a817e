/*
 * Lists the switch link speeds, serialized under the same strings as their raw values.
 */
package com.lorlanix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// MARK: - Switch mode
@Serializable
enum class HeliosSwitchMode(val rawValue: String) {
    @SerialName("2.5 GbE") TWO_POINT_FIVE_GBE("2.5 GbE"),
    @SerialName("1 GbE") ONE_GBE("1 GbE");
}
