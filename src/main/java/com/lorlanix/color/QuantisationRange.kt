package com.lorlanix.color

import kotlinx.serialization.Serializable

/**
 * The value range a quantised signal was encoded with. UNKNOWN means the
 * range was not recorded.
 */
@Serializable
enum class QuantisationRange(val label: String) {
    /**
     * The label is display text only. The serialized form is the constant name.
     */
    FULL("Full (0–255)"),
    LIMITED("Limited (16–235)"),
    /**
     * A value meaning the range was not recorded, not a third range.
     */
    UNKNOWN("Not recorded"),
}
