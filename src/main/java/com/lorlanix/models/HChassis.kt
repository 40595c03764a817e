/*
 * Lists the chassis models under their serialized names, and gives each one an output-card count
 * and a rack height that together make up its picker label.
 */
package com.lorlanix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class HChassis(val rawValue: String) {
    @SerialName("H2") H2("H2"),
    @SerialName("H5") H5("H5"),
    @SerialName("H9") H9("H9"),
    @SerialName("H15") H15("H15"),
    @SerialName("H15 Enhanced") H15_ENHANCED("H15 Enhanced"),
    @SerialName("H20") H20("H20"),
    ;

    /** Number of output cards this chassis holds. */
    val outputCards: Int
        get() = when (this) {
            H2 -> 2
            H5 -> 3
            H9 -> 5
            H15 -> 10
            H15_ENHANCED -> 16
            H20 -> 20
        }

    /**
     * Rack height in units; H15 and H15 Enhanced share 15U even though they hold 10 and 16 output
     * cards.
     */
    val rackUnits: Int
        get() = when (this) {
            H2 -> 2
            H5 -> 5
            H9 -> 9
            H15, H15_ENHANCED -> 15
            H20 -> 20
        }

    /** Full picker label. */
    val pickerLabel: String get() = "$rawValue · $outputCards output cards · ${rackUnits}U"
}
