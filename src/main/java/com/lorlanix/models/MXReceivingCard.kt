/*
 * Defines the two receiving-card types, each serialized by its raw label.
 */
package com.lorlanix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MXReceivingCard(val rawValue: String) {
    @SerialName("A10s/A8s Pro")   A10S_A8S_PRO("A10s/A8s Pro"),
    @SerialName("Standard Armor") STANDARD("Standard Armor");

    val shortLabel: String
        get() = when (this) {
            A10S_A8S_PRO -> "A10s/A8s Pro"
            // Only STANDARD has a short label that differs from its rawValue.
            STANDARD     -> "Standard"
        }
}
