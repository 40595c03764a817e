/*
 * Defines the redundancy modes, each serialized by its raw label, with a flag for whether a mode
 * is redundant.
 */
package com.lorlanix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MXRedundancyMode(val rawValue: String) {
    @SerialName("None")               NONE("None"),
    @SerialName("Split (Mode 1)")     SPLIT("Split (Mode 1)"),
    @SerialName("Sequential (Mode 2)") SEQUENTIAL("Sequential (Mode 2)"),
    @SerialName("Custom (Mode 3)")    CUSTOM("Custom (Mode 3)");

    /**
     * True for SPLIT, SEQUENTIAL and CUSTOM, and false only for NONE.
     */
    val isRedundant: Boolean get() = this != NONE
}
