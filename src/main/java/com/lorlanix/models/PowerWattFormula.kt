package com.lorlanix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** How watts are calculated. */
@Serializable
enum class PowerWattFormula(val rawValue: String) {
    /** At full white. */
    @SerialName("fullWhite") FULL_WHITE("fullWhite"),
    /** Scaled by the brightness. */
    @SerialName("atBrightness") ADJUSTED("atBrightness");
}
