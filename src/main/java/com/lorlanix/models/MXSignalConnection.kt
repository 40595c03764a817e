package com.lorlanix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** How the signal is connected: directly over Ethernet or optically through a CVT box. */
@Serializable
enum class MXSignalConnection(val rawValue: String) {
    /**
     * The SerialName text is what gets stored, so editing it breaks reading saved values.
     */
    @SerialName("Direct (Ethernet)") DIRECT("Direct (Ethernet)"),
    @SerialName("Optical (CVT box)") OPTICAL("Optical (CVT box)")
}
